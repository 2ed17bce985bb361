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

/**
 * Turns raw name and URL pairs into preview choices. Both are trimmed, and a pair with a blank
 * name or a null or blank URL is dropped. Only the first choice per URL is kept, and the result is
 * sorted by name, ignoring case.
 */
internal fun normalizeDebugPreviewImages(candidates: List<Pair<String, String?>>): List<DebugPreviewImageChoice> {
    return candidates.mapNotNull { (name, imageUrl) ->
        val normalizedName = name.trim()
        val normalizedUrl = imageUrl?.trim().orEmpty()
        if (normalizedName.isEmpty() || normalizedUrl.isEmpty()) null
        else DebugPreviewImageChoice(name = normalizedName, imageUrl = normalizedUrl)
    }
        .distinctBy { it.imageUrl }
        .sortedWith { left, right -> String.CASE_INSENSITIVE_ORDER.compare(left.name, right.name) }
}
