/*
 * Holds a debug override for a preview image, which is either a chosen image URL, a forced
 * placeholder, or nothing; select, selectPlaceholder and reset each clear the other field.
 */
package com.briletec.iwsdevices

internal class DebugPreviewImageState {
    var placeholderSelected = false
        private set

    var selectedUrl: String? = null
        private set

    val isActive: Boolean
        get() = placeholderSelected || selectedUrl != null

    fun select(choice: DebugPreviewImageChoice) {
        placeholderSelected = false
        selectedUrl = choice.imageUrl
    }

    fun selectPlaceholder() {
        selectedUrl = null
        placeholderSelected = true
    }

    fun reset() {
        placeholderSelected = false
        selectedUrl = null
    }

    /**
     * The placeholder wins and yields null; otherwise a selected URL replaces the original.
     */
    fun resolve(originalUrl: String?): String? = when {
        placeholderSelected -> null
        selectedUrl != null -> selectedUrl
        else -> originalUrl
    }
}
