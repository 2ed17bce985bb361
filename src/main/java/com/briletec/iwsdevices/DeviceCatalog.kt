/*
 * Filters, searches and orders a device catalog. matching applies the platform, OS major version
 * and required and excluded tag filters plus a CatalogSearch. It then sorts by the chosen key and
 * breaks ties by exact name match, natural name order and id. version turns dotted OS strings into
 * integers used for both the OS option list and version sorting, and changeTime parses timestamps
 * for time sorting.
 */
package com.briletec.iwsdevices

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

object DeviceCatalog {
    fun version(value: String?): List<Int> = buildList {
        for (part in value.orEmpty().trim().split('.')) {
            val number = part.toIntOrNull()
            // Parsing stops at the first non-numeric or negative part, so "14.2b.1" gives [14],
            // and null or blank input gives an empty list.
            if (number == null || number < 0) break
            add(number)
        }
    }

    fun osOptions(devices: List<CatalogDevice>, platform: CatalogPlatform?): List<CatalogOsFilter> =
        devices.mapNotNull { device ->
            if (platform != null && platform != device.kind) {
                null
            } else {
                // A device whose version has no leading number adds no option; options are
                // deduplicated, grouped by platform order, with the highest major first.
                version(device.osVersion).firstOrNull()?.let { CatalogOsFilter(device.kind, it) }
            }
        }.distinct().sortedWith(compareBy<CatalogOsFilter> { it.platform.ordinal }.thenByDescending { it.major })

    fun canSortByTime(devices: List<CatalogDevice>) =
        devices.any { changeTime(it.lastChangedAt) != null }

    fun matching(
        devices: List<CatalogDevice>,
        query: String,
        filter: CatalogFilter = CatalogFilter(),
        sort: CatalogSort = CatalogSort.NAME,
    ): List<CatalogDevice> {
        val search = CatalogSearch(query)
        val filtered = devices.filter { device ->
            (filter.platform == null || filter.platform == device.kind) &&
                (filter.os == null || filter.os.platform == device.kind && version(device.osVersion).firstOrNull() == filter.os.major) &&
                filter.tagIds.all { tagId -> device.tags.any { it.id == tagId } } &&
                device.tags.none { filter.excludedTagIds.any { excludedTagId -> it.id == excludedTagId } } &&
                search.matches(device)
        }
        // Each time is parsed once per device instead of on every comparison.
        val changeTimes = if (sort == CatalogSort.CHANGE_TIME) {
            filtered.associate { it.id to changeTime(it.lastChangedAt) }
        } else {
            emptyMap()
        }
        return filtered.sortedWith(Comparator { left, right ->
            val sorted = when (sort) {
                CatalogSort.NAME -> 0
                // Newest version first; missing parts count as 0, so 14 equals 14.0.
                CatalogSort.OS_VERSION -> compareVersions(version(right.osVersion), version(left.osVersion))
                // Newest first; a device with no parseable time gets Long.MIN_VALUE and so sorts
                // last.
                CatalogSort.CHANGE_TIME -> compareValues(changeTimes[right.id] ?: Long.MIN_VALUE, changeTimes[left.id] ?: Long.MIN_VALUE)
            }
            // Ties put names that search.exact ranks higher first, then natural name order, then
            // id, so equal keys still get a fixed order.
            sorted.takeIf { it != 0 }
                ?: compareValues(search.exact(right.name), search.exact(left.name))
                    .takeIf { it != 0 }
                ?: naturalCompare(left.name, right.name).takeIf { it != 0 }
                ?: compareValues(left.id, right.id)
        })
    }

    /**
     * Pads the shorter list with zeros, so [14] equals [14, 0] and [14, 1] is greater.
     */
    private fun compareVersions(a: List<Int>, b: List<Int>): Int {
        for (index in 0 until maxOf(a.size, b.size)) {
            val result = (a.getOrElse(index) { 0 }).compareTo(b.getOrElse(index) { 0 })
            if (result != 0) return result
        }
        return 0
    }

    fun naturalCompare(a: String, b: String): Int {
        val leftParts = Regex("[0-9]+|[^0-9]+").findAll(a.lowercase()).map { it.value }.toList()
        val rightParts = Regex("[0-9]+|[^0-9]+").findAll(b.lowercase()).map { it.value }.toList()
        for (index in 0 until minOf(leftParts.size, rightParts.size)) {
            // Digit runs compare as numbers by dropping leading zeros, then comparing length, then
            // text, so "item9" sorts before "item10" and "07" equals "7".
            val result = if (leftParts[index][0].isDigit() && rightParts[index][0].isDigit()) {
                val leftNumber = leftParts[index].trimStart('0').ifEmpty { "0" }
                val rightNumber = rightParts[index].trimStart('0').ifEmpty { "0" }
                leftNumber.length.compareTo(rightNumber.length).takeIf { it != 0 }
                    ?: leftNumber.compareTo(rightNumber)
            } else {
                leftParts[index].compareTo(rightParts[index])
            }
            if (result != 0) return result
        }
        return leftParts.size.compareTo(rightParts.size)
    }

    fun changeTime(value: String?): Long? {
        // Only full timestamps with seconds and either Z or a ±hh:mm offset get past this check.
        if (value == null || !Regex("""^\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(?:\.\d{1,9})?(?:Z|[+-]\d{2}:\d{2})$""").matches(value)) return null
        // Reduce the fraction to milliseconds and rewrite the offset into the form SimpleDateFormat's Z accepts
        val normalized = value
            .replace(Regex("""\.(\d{1,9})""")) { ".${it.groupValues[1].take(3).padEnd(3, '0')}" }
            .replace(Regex("""Z$"""), "+0000")
            .replace(Regex("""([+-]\d{2}):(\d{2})$"""), "$1$2")
        // For example, a fraction of .1234567 becomes .123 and .5 becomes .500, so the SSS pattern
        // always sees three digits.
        val pattern = if ('.' in normalized) "yyyy-MM-dd'T'HH:mm:ss.SSSZ" else "yyyy-MM-dd'T'HH:mm:ssZ"
        val position = ParsePosition(0)
        // Strict parsing rejects out-of-range fields, and the end-position check rejects trailing
        // text.
        return SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
            .parse(normalized, position)
            ?.takeIf { normalized.length == position.index }
            ?.time
    }
}
