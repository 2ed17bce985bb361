/* Small rules: update version comparison, debug preview images and their state, the version tap counter. */
package com.briletec.iwsdevices

import org.junit.Assert.*
import org.junit.Test

class SmallRulesTest {
    @Test fun newerVersion() {
        // Parts compare by number, so 1.10 is newer than 1.9. An extra part makes 1.2.1 newer than
        // 1.2, but 1.2 and 1.2.0 are equal. A non-numeric part ("2.x", "1.0b") gives false.
        assertEquals(listOf(true, true, false, false, false, false),
            listOf("1.10" to "1.9", "1.2.1" to "1.2", "1.2" to "1.2.0", "1.1" to "1.2", "2.x" to "1.0", "2" to "1.0b")
                .map { isNewerVersion(it.first, it.second) })
    }

    @Test fun debugPreviewImages() {
        // Labels and URLs are trimmed. The second entry for URL u1 ("dup") is dropped, as are a
        // blank label and a null or blank URL. The rest sort by label ignoring case, so "a" comes
        // before "B".
        val list = normalizeDebugPreviewImages(listOf("B" to "u2", " a " to " u1 ", "dup" to "u1", " " to "u3", "c" to null, "d" to " "))
        assertEquals(listOf(DebugPreviewImageChoice("a", "u1"), DebugPreviewImageChoice("B", "u2")), list)
        val s = DebugPreviewImageState()
        // resolve gives the chosen URL, null for the placeholder, and the original only while no
        // choice is active.
        fun r() = listOf(s.resolve("o"), s.isActive)
        assertEquals(listOf("o", false), r())
        s.select(list[0])
        assertEquals(listOf("u1", true), r())
        s.selectPlaceholder()
        assertEquals(listOf(null, true), r())
        s.select(list[1])
        assertEquals(listOf("u2", true), r())
        s.reset()
        assertEquals(listOf("o", false), r())
    }

    @Test fun versionTaps() {
        val t = VersionTapTracker(3)
        // With a threshold of 3, the third tap and every tap after it report true.
        assertEquals(listOf(false, false, true, true), List(4) { t.registerTap() })
        t.reset()
        // reset restarts the count, so one tap is again false.
        assertFalse(t.registerTap())
    }
}
