/*
 * Tag data: colours, opacities, an optional icon path and an optional inverse tag.
 */
package com.briletec.iwsdevices

data class DeviceTag(
    val id: String,
    val name: String,
    val hint: String,
    val iconUrl: String?,
    val backgroundColor: String,
    val backgroundOpacity: Double = 0.5,
    val iconOpacity: Double = 1.0,
    val hintBackgroundColor: String? = null,
    val inverseTag: DeviceTag? = null,
) {
    /**
     * Blank names fall back to a fixed label followed by the last six characters of the id.
     */
    val displayName: String
        get() = if (name.isBlank()) "Без названия · ${id.takeLast(6)}" else name
}
