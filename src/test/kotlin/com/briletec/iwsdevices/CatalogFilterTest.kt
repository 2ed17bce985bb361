/* CatalogFilter's title and tag states, and the OS label CatalogDevice derives with CatalogPlatform.of. */
package com.briletec.iwsdevices

import com.briletec.iwsdevices.CatalogPlatform.*
import com.briletec.iwsdevices.CatalogTagState.*
import org.junit.Assert.*
import org.junit.Test

/**
 * The title and withPlatform tests rely on a default CatalogFilter having no platform and no OS
 * filter.
 */
class CatalogFilterTest {
    @Test fun title() {
        assertEquals("Все устройства", CatalogFilter().title)
        assertEquals("Android", CatalogFilter(ANDROID).title)
        // The OS filter names the title even against a different platform, and the count adds
        // required and excluded tags, 1 + 1 = 2.
        assertEquals("iOS 17 · тегов: 2", CatalogFilter(ANDROID, CatalogOsFilter(IOS, 17), setOf("a"), setOf("b")).title)
    }

    @Test fun tags() {
        val f = CatalogFilter(tagIds = setOf("a", "x"), excludedTagIds = setOf("x"))
        // "x" sits in both sets yet reads EXCLUDED, so exclusion outranks requirement in tagState.
        assertEquals(listOf(REQUIRED, EXCLUDED, NEUTRAL), listOf("a", "x", "z").map(f::tagState))
        val ex = CatalogFilter(tagIds = setOf("a")).selectTag("a", EXCLUDED)
        assertEquals(CatalogFilter(excludedTagIds = setOf("a")), ex)
        assertEquals(CatalogFilter(tagIds = setOf("a")), ex.selectTag("a", REQUIRED))
        // NEUTRAL removes the id from both sets, which gives back a default filter.
        assertEquals(CatalogFilter(), ex.selectTag("a", NEUTRAL))
        fun t(id: String, inverse: Boolean = false) =
            DeviceTag(id, id, "", null, "#000000", inverseTag = if (inverse) DeviceTag(id, "", "", null, "#000000") else null)
        // Ids missing from the given tags ("gone") are dropped, and "a", held in both sets, keeps
        // only its required entry.
        assertEquals(CatalogFilter(tagIds = setOf("a"), excludedTagIds = setOf("b")),
            CatalogFilter(tagIds = setOf("a", "gone"), excludedTagIds = setOf("a", "b", "gone")).reconcileTags(listOf(t("a"), t("b", true))))
    }

    @Test fun withPlatform() {
        val f = CatalogFilter(os = CatalogOsFilter(ANDROID, 14))
        assertEquals(CatalogFilter(ANDROID, f.os), f.withPlatform(ANDROID))
        assertEquals(CatalogFilter(IOS), f.withPlatform(IOS))
        // A null platform clears only the platform and keeps the OS filter.
        assertEquals(f, CatalogFilter(IOS, f.os).withPlatform(null))
    }

    @Test fun osLabel() {
        fun l(p: String?, os: String?) = CatalogDevice("1", "n", p, os, "").osLabel
        // The platform is trimmed and matched without case, and a blank version leaves the
        // platform name on its own.
        assertEquals("iOS 17", l(" IOS ", "17"))
        assertEquals("Android", l("android", " "))
        // An unknown platform is shown as written, and a blank platform leaves just the version.
        assertEquals("Linux 5", l("Linux", "5"))
        assertEquals("3", l(" ", "3"))
        assertEquals("", l(null, null))
    }
}
