/*
 * Rules the catalog screen and its tag hints rest on: CatalogSearch, TagHintLifetime and
 * TagHintSwipeIntent.
 */
package com.briletec.iwsdevices

import com.briletec.iwsdevices.TagHintSwipeIntent.Mode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogRulesTest {
    @Test
    fun searchMatchesEveryWordInWhatACardShows() {
        val tag = DeviceTag("t1", "На зарядке", "", null, "#ffffff")
        val device = CatalogDevice("d1", "Pixel 7", "android", "14.1", "Шкаф 2", systemNumber = 204, tags = listOf(tag))
        fun hit(query: String) = CatalogSearch(query).matches(device)
        assertTrue(hit("") && hit("   "))
        // Words in any order, any case, each in name, OS label, place, system number or tag name.
        assertTrue(hit("  шкаф   PIXEL "))
        assertTrue(hit("android 14.1") && hit("204") && hit("зарядке"))
        assertFalse(hit("pixel ios"))
        // A word does not run across two fields.
        assertFalse(hit("7android"))
        assertTrue(CatalogSearch(" pixel 7 ").exact("Pixel 7"))
        assertFalse(CatalogSearch("pixel").exact("Pixel 7"))
        assertFalse(CatalogSearch(" ").exact(""))
    }

    @Test
    fun lifetimePausesForEachReasonAndCopyLeavesTwoSeconds() {
        val life = TagHintLifetime(0)
        assertEquals(2_500, life.remainingMillis(1_500))
        life.pause("touch", true, 1_500)
        life.pause("selection", true, 2_000)
        life.pause("touch", false, 3_000)
        // Still paused by the selection: the banked time holds.
        assertTrue(life.isPaused)
        assertEquals(2_500, life.remainingMillis(9_000))
        assertFalse(life.isExpired(9_000))
        life.pause("selection", false, 10_000)
        assertEquals(0.25f, life.fraction(11_500))
        assertTrue(life.isExpired(12_500))

        val copied = TagHintLifetime(0)
        copied.pause("focus", true, 1_000)
        copied.didCopy(1_000)
        // A copy drops the pauses and restarts at 2 s; then only a touch pauses.
        assertFalse(copied.isPaused)
        copied.pause("selection", true, 1_500)
        assertEquals(1_500, copied.remainingMillis(1_500))
        copied.pause("touch", true, 1_500)
        assertEquals(1_500, copied.remainingMillis(9_000))
        copied.pause("touch", false, 9_000)
        assertTrue(copied.isExpired(10_500))
    }

    @Test
    fun swipeIntentTellsHoldScrollAndSwipeApart() {
        val swipe = TagHintSwipeIntent(2f)
        swipe.down(0f, 0f, 0, selected = false)
        assertNull(swipe.move(12f, 0f, 10, false))
        assertEquals(Mode.PENDING, swipe.mode)
        assertEquals(24f, swipe.move(40f, 4f, 20, false))
        assertEquals(Mode.SWIPE, swipe.mode)
        // Short of 44 dp it takes a fling the same way.
        assertFalse(swipe.dismiss(0f))
        assertFalse(swipe.dismiss(-700f))
        assertTrue(swipe.dismiss(700f))
        swipe.move(-104f, 0f, 30, false)
        assertTrue(swipe.dismiss(0f))

        swipe.down(0f, 0f, 0, false)
        assertNull(swipe.move(4f, 20f, 10, false))
        assertEquals(Mode.VERTICAL, swipe.mode)
        assertNull(swipe.move(200f, 20f, 20, false))
        assertFalse(swipe.dismiss(5_000f))

        // A hold: by time, by a selection, or told.
        swipe.down(0f, 0f, 0, false)
        assertNull(swipe.move(60f, 0f, 240, false))
        assertEquals(Mode.HOLD, swipe.mode)
        swipe.down(0f, 0f, 0, selected = true)
        assertNull(swipe.move(60f, 0f, 10, true))
        swipe.down(0f, 0f, 0, false)
        swipe.hold()
        assertNull(swipe.move(60f, 0f, 10, false))
        assertFalse(swipe.dismiss(5_000f))
    }
}
