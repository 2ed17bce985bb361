/*
 * Catalog platforms with display titles.
 */
package com.briletec.iwsdevices

enum class CatalogPlatform(val title: String) {
    IOS("iOS"),
    ANDROID("Android"),
    OTHER("Другие");

    companion object {
        /**
         * Matches trimmed text case-insensitively; null or unknown values, e.g. "Linux", become
         * OTHER.
         */
        fun of(value: String?): CatalogPlatform = when (value?.trim()?.lowercase()) {
            "ios" -> IOS
            "android" -> ANDROID
            else -> OTHER
        }
    }
}
