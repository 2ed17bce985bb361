/*
 * Catalog device record that derives its platform kind and a readable OS label.
 */
package com.briletec.iwsdevices

data class CatalogDevice(
    val id: String,
    val name: String,
    val platform: String?,
    val osVersion: String?,
    val placeName: String,
    val imageUrl: String? = null,
    val systemNumber: Int? = null,
    val lastChangedAt: String? = null,
    val tags: List<DeviceTag> = emptyList(),
) {
    val kind: CatalogPlatform get() = CatalogPlatform.of(platform)

    /**
     * For OTHER the raw platform text is kept, and blank parts are dropped, so "android" and "14"
     * give "Android 14".
     */
    val osLabel: String
        get() = listOfNotNull(
            (kind.title.takeIf { kind != CatalogPlatform.OTHER } ?: platform)?.takeIf(String::isNotBlank),
            osVersion?.takeIf(String::isNotBlank),
        ).joinToString(" ")
}
