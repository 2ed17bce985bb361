/* The firework's easing maths and the palette taken from small bitmaps. */
package com.briletec.iwsdevices

import android.graphics.Bitmap
import android.graphics.Color.rgb
import android.graphics.PointF
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FireworkTest {
    /**
     * Rounds both coordinates to thousandths so float error cannot fail the comparison.
     */
    private fun p(x: Float, y: Float, v: PointF) = assertEquals(listOf(x, y), listOf(v.x, v.y).map { Math.round(it * 1000) / 1000f })

    @Test fun motion() = with(FireworkMotion) {
        // progress(elapsed, duration): 300 of 600 gives .5. A zero duration counts as done (1),
        // negative elapsed time clamps to 0, and overshoot clamps to 1.
        assertEquals(listOf(.5f, 1f, 0f, 1f), listOf(progress(300, 600), progress(5, 0), progress(-5, 10), progress(20, 10)))
        // 150 ms still gives 0, 675 ms gives .75, and from 1200 ms on it holds at 1.
        assertEquals(listOf(0f, .75f, 1f, 1f), listOf(150L, 675, 1200, 5000).map(::holdProgress))
        // At 675 ms the hold progress is .75, so y has gone three quarters of the way from 100 to
        // 0, leaving 25.
        assertEquals(25f, burstY(100f, 0f, 675), 1e-4f)
        // Halfway through the flight the point is at (45, 12.5), not on the straight midpoint (20,
        // 50).
        p(45f, 12.5f, flightPosition(PointF(0f, 100f), PointF(40f, 0f), .5f, 10f))
        // Progress past 1 lands exactly on the target.
        p(40f, 0f, flightPosition(PointF(0f, 100f), PointF(40f, 0f), 2f, 10f))
        p(7f, -2f, particlePosition(PointF(1f, 1f), PointF(8f, -4f), .5f))
        // Negative progress leaves a particle at its origin.
        p(1f, 1f, particlePosition(PointF(1f, 1f), PointF(8f, -4f), -1f))
    }

    /**
     * Pixel i of the 24×24 bitmap is column i % 24, row i / 24. For example, i = 50 is column 2,
     * row 2.
     */
    private fun extract(color: (x: Int, y: Int) -> Int) = FireworkPaletteExtractor.extract(
        Bitmap.createBitmap(IntArray(576) { color(it % 24, it / 24) }, 24, 24, Bitmap.Config.ARGB_8888)).toList()

    @Test fun palette() {
        val white = -1
        // The white background and the translucent green row 1 are left out. Red covers 10 columns
        // by 16 rows and comes before blue (6 columns). The near-red block adds no colour of its
        // own, and the black block comes out as rgb(86, 86, 86).
        assertEquals(listOf(rgb(240, 40, 0), rgb(0, 96, 255), rgb(86, 86, 86)), extract { x, y ->
            when {
                y == 1 && x in 2..21 -> 0x3000ff00
                y !in 4..19 -> white
                x in 2..11 -> rgb(240, 40, 0)
                x in 12..17 -> rgb(0, 96, 255)
                x in 18..19 -> rgb(220, 40, 0)
                x in 20..21 -> rgb(0, 0, 0)
                else -> white
            }
        })
        // A plain white bitmap gives white alone.
        assertEquals(listOf(white), extract { _, _ -> white })
        // A bitmap with only a translucent colour gives the fixed five-colour list instead.
        assertEquals(listOf(0xffffff00, 0xffff9800, 0xffff4081, 0xff00bcd4, 0xffffffff).map { it.toInt() }, extract { _, _ -> 0x3f000000 })
    }
}
