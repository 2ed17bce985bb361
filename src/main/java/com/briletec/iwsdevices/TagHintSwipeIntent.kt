/*
 * Classifies a touch on a hint as a hold, a vertical scroll or a horizontal swipe, and tracks the
 * swipe offset. down resets the state, move settles the mode and reports offsets only while
 * swiping, and dismiss judges the release.
 */
package com.briletec.iwsdevices

import kotlin.math.abs
import kotlin.math.max

class TagHintSwipeIntent(private val density: Float) {
    enum class Mode { PENDING, HOLD, VERTICAL, SWIPE }
    var mode = Mode.PENDING; private set
    var offset = 0f; private set
    private var x = 0f; private var y = 0f; private var started = 0L

    fun down(x: Float, y: Float, now: Long, selected: Boolean) {
        this.x = x; this.y = y; started = now; offset = 0f
        mode = if (selected) Mode.HOLD else Mode.PENDING
    }

    fun hold() { if (mode == Mode.PENDING) mode = Mode.HOLD }

    fun move(x: Float, y: Float, now: Long, selected: Boolean): Float? {
        val dx = x - this.x
        val dy = y - this.y
        if (mode == Mode.PENDING) {
            // Once 240 has elapsed on the now clock, or the text is selected, the gesture becomes
            // a hold, so selection wins over swiping.
            if (now - started >= 240 || selected) {
                mode = Mode.HOLD
            } else if (abs(dy) >= density * 8f && abs(dy) > abs(dx)) {
                mode = Mode.VERTICAL
            } else if (abs(dx) >= density * 8f && abs(dx) > abs(dy) * 1.5f) {
                mode = Mode.SWIPE
            }
        }
        if (mode != Mode.SWIPE) return null
        // The offset lags the finger by 8 density units: with density 2, dx -30 gives -(30-16) =
        // -14.
        offset = (if (dx >= 0f) 1f else -1f) * max(0f, abs(dx) - 8f * density)
        return offset
    }

    fun dismiss(velocity: Float) = mode == Mode.SWIPE && (
        abs(offset) >= 44f * density ||
        abs(offset) >= 8f * density && abs(velocity) >= 350f * density && offset * velocity > 0f
    )
}
