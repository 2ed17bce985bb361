/*
 * Picks one major OS version of a platform, titled like "Android 14".
 */
package com.briletec.iwsdevices

data class CatalogOsFilter(
    val platform: CatalogPlatform,
    val major: Int,
) {
    val title: String get() = "${platform.title} $major"
}
