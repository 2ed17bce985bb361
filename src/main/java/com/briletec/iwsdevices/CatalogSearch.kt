/*
 * Live search over what a catalog card shows. A blank query matches every device; otherwise each
 * word of the trimmed query, ignoring case, must be found in the name, the OS label, the place, the
 * system number or a tag name. exact ranks a name equal to the whole query first among ties.
 */
package com.briletec.iwsdevices

class CatalogSearch(query: String) {
    private val text = query.trim().lowercase()
    private val words = text.split(Regex("\\s+")).filter(String::isNotEmpty)

    fun matches(device: CatalogDevice): Boolean {
        if (words.isEmpty()) return true
        val shown = (listOf(device.name, device.osLabel, device.placeName, device.systemNumber?.toString().orEmpty()) +
            device.tags.map(DeviceTag::displayName)).joinToString("\n").lowercase()
        return words.all { it in shown }
    }

    fun exact(name: String): Boolean = text.isNotEmpty() && name.trim().lowercase() == text
}
