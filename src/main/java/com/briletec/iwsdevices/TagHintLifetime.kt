/*
 * Counts down a 4 s lifetime that stops while any named pause reason is active, banking the time
 * left and restarting the clock on resume. After didCopy it restarts at 2 s and only the touch
 * reason can pause it.
 */
package com.briletec.iwsdevices

internal class TagHintLifetime(now: Long) {
    private var copied = false
    private var remaining = DELAY
    private var interval = DELAY
    private var resumedAt = now
    private val reasons = mutableSetOf<String>()

    /**
     * While paused the banked value is returned; pausing at 1500 ms leaves 2500, and after
     * resuming at 5000 the value at 6000 is 1500.
     */
    fun remainingMillis(now: Long): Long = if (reasons.isNotEmpty()) remaining else (remaining - (now - resumedAt)).coerceAtLeast(0)
    fun fraction(now: Long): Float = remainingMillis(now).toFloat() / interval
    val isPaused: Boolean get() = reasons.isNotEmpty()
    fun isExpired(now: Long): Boolean = reasons.isEmpty() && remainingMillis(now) <= 0

    fun pause(reason: String, active: Boolean, now: Long) {
        // Adding a reason already present or removing one that is absent is ignored.
        if ((copied && reason != TOUCH) || reasons.contains(reason) == active) return
        if (reasons.isEmpty()) {
            remaining = (remaining - (now - resumedAt)).coerceAtLeast(0)
        }
        if (active) reasons += reason else reasons -= reason
        if (reasons.isEmpty()) resumedAt = now
    }

    fun didCopy(now: Long) {
        copied = true
        reasons.clear()
        remaining = FEEDBACK_MILLISECONDS
        interval = FEEDBACK_MILLISECONDS
        resumedAt = now
    }

    private companion object {
        const val DELAY = 4_000L
        const val FEEDBACK_MILLISECONDS = 2_000L
        const val TOUCH = "touch"
    }
}
