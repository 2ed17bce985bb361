/* DeviceCatalog's rules: versions, OS options, time sorting, matching and its tie order, timestamps. */
package com.briletec.iwsdevices

import com.briletec.iwsdevices.CatalogPlatform.*
import com.briletec.iwsdevices.DeviceCatalog.changeTime
import com.briletec.iwsdevices.DeviceCatalog.naturalCompare
import java.time.Instant
import org.junit.Assert.*
import org.junit.Test

class DeviceCatalogTest {
    /**
     * Builds a CatalogDevice with test defaults: the name repeats the id, the platform is
     * "android", the OS is "14" and there is no change time. Each tag uses its id as its name and
     * has a black background.
     */
    private fun d(id: String, name: String = id, p: String = "android", os: String? = "14", at: String? = null, vararg tags: String) =
        CatalogDevice(id, name, p, os, "", lastChangedAt = at, tags = tags.map { DeviceTag(it, it, "", null, "#000000") })

    @Test fun version() {
        // version trims the text, splits it on dots and stops at the first part that is not a
        // plain non-negative integer. So "14.2b.1" gives [14] and "1.-2.3" gives [1], while null
        // gives an empty list.
        assertEquals(listOf(14, 2), DeviceCatalog.version(" 14.2 "))
        assertEquals(listOf(14), DeviceCatalog.version("14.2b.1"))
        assertEquals(listOf(1), DeviceCatalog.version("1.-2.3"))
        assertEquals(listOf<Int>(), DeviceCatalog.version(null))
    }

    @Test fun osOptions() {
        val all = listOf(d("1", p = "Linux", os = "5"), d("2", os = "13.1"), d("3", os = "14"), d("4", os = "14.0"),
            d("5", p = "ios", os = "17"), d("6", p = "ios", os = "beta"))
        // Expects one option per platform and major version: "14" and "14.0" both give Android 14,
        // and "beta" gives nothing. "Linux" falls under OTHER. Options here come iOS first, then
        // Android, then other, with versions descending within a platform.
        assertEquals(listOf(CatalogOsFilter(IOS, 17), CatalogOsFilter(ANDROID, 14), CatalogOsFilter(ANDROID, 13), CatalogOsFilter(OTHER, 5)),
            DeviceCatalog.osOptions(all, null))
        // Passing a platform keeps only that platform's options.
        assertEquals(listOf(CatalogOsFilter(ANDROID, 14), CatalogOsFilter(ANDROID, 13)), DeviceCatalog.osOptions(all, ANDROID))
    }

    @Test fun canSortByTime() {
        // A bare date without a time and zone does not count, while one full UTC timestamp is
        // enough even if other devices have none.
        assertFalse(DeviceCatalog.canSortByTime(listOf(d("1"), d("2", at = "2024-01-01"))))
        assertTrue(DeviceCatalog.canSortByTime(listOf(d("1"), d("2", at = "2024-01-01T00:00:00Z"))))
    }

    @Test fun matchingFilters() {
        val all = listOf(d("a", os = "14.2", tags = arrayOf("x")), d("b", os = "13", tags = arrayOf("x", "y")),
            d("i", p = "ios", os = "14"), d("c", os = "14"))
        // Returns the ids of the matches in result order, using the default sort.
        fun m(f: CatalogFilter, q: String = "") = DeviceCatalog.matching(all, q, f).map { it.id }
        assertEquals(listOf("i"), m(CatalogFilter(platform = IOS)))
        // Only the major version is compared, so "14.2" and "14" both match. Device i runs 14 too
        // but is left out by its platform.
        assertEquals(listOf("a", "c"), m(CatalogFilter(os = CatalogOsFilter(ANDROID, 14))))
        // Every tag in tagIds must be present and none of excludedTagIds, so b, which has y, is
        // dropped.
        assertEquals(listOf("a"), m(CatalogFilter(tagIds = setOf("x"), excludedTagIds = setOf("y"))))
        assertEquals(listOf("b"), m(CatalogFilter(tagIds = setOf("x", "y"))))
        // Device i is named "i", so the query "ios" can only have matched its platform.
        assertEquals(listOf("i"), m(CatalogFilter(), "ios"))
    }

    @Test fun matchingSortsAndTies() {
        val all = listOf(d("3", "Item10", os = "15", at = "2024-01-01T00:00:00Z"), d("2", "item9", os = "14.0"),
            d("1", "Item9", os = "14.1", at = "2024-01-02T00:00:00Z"), d("4", "Item8", at = "bad"))
        fun m(s: CatalogSort, q: String = "", l: List<CatalogDevice> = all) = DeviceCatalog.matching(l, q, sort = s).map { it.id }
        // Natural name order: Item8, then the two Item9 names, then Item10. The case-only tie
        // between "item9" (id 2) and "Item9" (id 1) is not decided by input order, since id 1
        // comes out first.
        assertEquals(listOf("4", "1", "2", "3"), m(CatalogSort.NAME))
        // Descending versions: 15, then 14.1, then id 4's default "14" ahead of id 2's "14.0".
        assertEquals(listOf("3", "1", "4", "2"), m(CatalogSort.OS_VERSION))
        // Newest change first (Jan 2, then Jan 1), then id 4 with its unparseable "bad" and id 2
        // with no time.
        assertEquals(listOf("1", "3", "4", "2"), m(CatalogSort.CHANGE_TIME))
        val px = listOf(d("1", "A pixel"), d("3", "Pixel"), d("2", "pixel"), d("0", "Pixel 7"))
        // Names equal to the query, ignoring case ("pixel" id 2, "Pixel" id 3), come first. The
        // rest follow in name order, so "A pixel" precedes "Pixel 7" even though the latter starts
        // with the query.
        assertEquals(listOf("2", "3", "1", "0"), m(CatalogSort.NAME, "PIXEL", px))
    }

    @Test fun naturalOrder() {
        // Digit runs compare by value: 9 < 10, 007 < 10, and "a07" equals "A7", ignoring leading
        // zeros and case. "a" < "B" holds despite ASCII putting 'B' first, and a string that is a
        // prefix sorts first.
        assertTrue(naturalCompare("item9", "Item10") < 0)
        assertTrue(naturalCompare("x007", "x10") < 0)
        assertEquals(0, naturalCompare("a07", "A7"))
        assertTrue(naturalCompare("a", "B") < 0)
        assertTrue(naturalCompare("a1", "a1b") < 0)
    }

    @Test fun changeTimes() {
        val base = Instant.parse("2024-03-05T06:07:08Z").toEpochMilli()
        assertEquals(base, changeTime("2024-03-05T06:07:08Z"))
        assertEquals(base + 500, changeTime("2024-03-05T06:07:08.5Z"))
        // The fraction is cut to milliseconds, not rounded: .1234567 gives 123.
        assertEquals(base + 123, changeTime("2024-03-05T06:07:08.1234567Z"))
        // A +03:30 offset means local time runs ahead of UTC, so 12,600,000 ms are subtracted.
        assertEquals(base - 3_600_000 * 3 - 1_800_000, changeTime("2024-03-05T06:07:08+03:30"))
        assertEquals(base + 3_600_000, changeTime("2024-03-05T06:07:08-01:00"))
        // Rejected cases: missing seconds, no zone, an offset without a colon, Feb 30, hour 24,
        // trailing text and an empty fraction.
        for (bad in listOf(null, "2024-03-05T06:07Z", "2024-03-05T06:07:08", "2024-03-05T06:07:08+0300",
            "2024-02-30T06:07:08Z", "2024-03-05T24:07:08Z", "2024-03-05T06:07:08Z!", "2024-03-05T06:07:08.Z"))
            assertNull(bad, changeTime(bad))
    }
}
