/* Views that measure, lay out or draw by rule: graphic heights, tag wrapping, row corners, pull to refresh. */
package com.briletec.iwsdevices

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec.*
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewRulesTest {
    private val a = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test fun graphicHeights() {
        // The width is fixed at 77. A spec of 0 is UNSPECIFIED with size 0, since that mode's bits
        // are zero.
        fun h(m: GraphicMode, spec: Int = 0) = IWSDevicesGraphicView(a, m).apply { measure(makeMeasureSpec(77, EXACTLY), spec) }
        // Heights per mode, in declaration order, when the height is unspecified.
        assertEquals(listOf(112, 276, 250, 250, 130), GraphicMode.values().map { h(it).measuredHeight })
        // With AT_MOST 100 the height is held to 100, and the width stays at the exact 77.
        assertEquals(listOf(77, 100), h(GraphicMode.NFC, makeMeasureSpec(100, AT_MOST)).run { listOf(measuredWidth, measuredHeight) })
    }

    @Test fun tagFlowWraps() {
        fun flow(n: Int, w: Int) = DeviceTagFlow(a).apply {
            repeat(n) { addView(View(a)) }
            measure(makeMeasureSpec(w, AT_MOST), 0)
            layout(0, 0, measuredWidth, measuredHeight)
        }
        val f = flow(4, 100)
        // Three children fit in the 100 px row, which ends at 90. The fourth wraps to a second row
        // at top 44, so two rows of 44 give 88.
        assertEquals(listOf(90, 88), listOf(f.measuredWidth, f.measuredHeight))
        assertEquals(listOf(60, 0, 0, 44), listOf(f.getChildAt(2).left, f.getChildAt(2).top, f.getChildAt(3).left, f.getChildAt(3).top))
        // At 20 px wide each child takes its own row, so two children still give 88 rather than
        // being squeezed.
        assertEquals(listOf(88, 88), flow(2, 20).run { listOf(measuredHeight, getChildAt(1).bottom) })
        // No children give zero height.
        assertEquals(0, flow(0, 100).measuredHeight)
    }

    @Test fun rowCorners() {
        // cornerRadii holds x and y pairs for the top-left, top-right, bottom-right and
        // bottom-left corners.
        fun r(first: Boolean, last: Boolean) = groupedRowBackground(7, 8f, first, last).cornerRadii!!.map { it.toInt() }
        // The first row rounds its top corners, the last row its bottom corners, and a middle row
        // none.
        assertEquals(listOf(8, 8, 8, 8, 0, 0, 0, 0), r(true, false))
        assertEquals(listOf(0, 0, 0, 0, 8, 8, 8, 8), r(false, true))
        assertEquals(List(8) { 0 }, r(false, false))
        // Only the fill colour is checked for a row that is both first and last.
        assertEquals(7, groupedRowBackground(7, 8f, true, true).color!!.defaultColor)
    }

    @Test fun pullToRefresh() {
        // done keeps the callback the layout hands to the refresh action; calling it ends the
        // refresh.
        var done: (() -> Unit)? = null
        var calls = 0
        // Clickable content takes the DOWN event, so the layout must intercept the moves itself.
        val content = View(a).apply { isClickable = true }
        val p = PullToRefreshLayout(a) { calls++; done = it }.apply { setContent(content) }
        a.setContentView(p)
        fun pull(vararg ys: Int, end: Int = MotionEvent.ACTION_UP) {
            val t = SystemClock.uptimeMillis()
            p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 0f, 0))
            for (y in ys) p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10f, y.toFloat(), 0))
            p.dispatchTouchEvent(MotionEvent.obtain(t, t, end, 10f, ys.last().toFloat(), 0))
            // One second of looper time lets the spring-back or hold animation finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // A cancelled pull never refreshes and springs back, however far it went.
        pull(50, 400, end = MotionEvent.ACTION_CANCEL)
        assertEquals(listOf(0, 0f), listOf(calls, content.translationY))
        // Pulling to 100 is not far enough to refresh.
        pull(50, 100)
        assertEquals(listOf(0, 0f), listOf(calls, content.translationY))
        pull(50, 400)
        // Pulling to 400 refreshes once and holds the content 56 px down.
        assertEquals(listOf(1, 56f), listOf(calls, content.translationY))
        pull(50, 400)
        // A pull during a refresh starts no second refresh.
        assertEquals(listOf(1, 56f), listOf(calls, content.translationY))
        done!!()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After done the content returns to 0.
        assertEquals(0f, content.translationY)
    }
}
