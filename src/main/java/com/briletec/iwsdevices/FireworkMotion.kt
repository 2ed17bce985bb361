/*
 * Pure easing maths for the animation: burst height from hold time, the rocket's flight path and
 * each particle's position. Progress inputs are clamped, so the results never overshoot their
 * endpoints.
 */
package com.briletec.iwsdevices

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

object FireworkMotion {
    private const val HOLD_DELAY_MS = 150L
    private const val MAXIMUM_HOLD_DURATION_MS = 1_200L

    /**
     * A non-positive duration counts as finished; for example, 300 of 600 gives 0.5.
     */
    fun progress(elapsed: Long, duration: Long): Float =
        if (duration <= 0L) 1f
        else (elapsed.toFloat() / duration.toFloat()).coerceIn(0f, 1f)

    fun holdProgress(durationMs: Long): Float {
        // Holds of up to 150 ms give 0. The window then spans 1050 ms, so a 675 ms hold gives raw
        // 0.5 and eased 0.75.
        val rawProgress = progress(
            elapsed = durationMs - HOLD_DELAY_MS,
            duration = MAXIMUM_HOLD_DURATION_MS - HOLD_DELAY_MS,
        )

        // Short taps remain near the ground, and longer holds continue rising during
        // the full maximum window while moving progressively more slowly.
        return 1f - (1f - rawProgress).pow(2)
    }

    fun burstY(minimumHeightY: Float, maximumHeightY: Float, holdDurationMs: Long): Float =
        minimumHeightY + (maximumHeightY - minimumHeightY) * holdProgress(holdDurationMs)

    fun flightPosition(
        start: PointF,
        end: PointF,
        progress: Float,
        horizontalSway: Float,
    ): PointF {
        val overallProgress = progress.coerceIn(0f, 1f)
        // With cubic ease-out the rocket has covered 0.875 of the distance at halfway. The sine
        // sway peaks there and is zero at both ends, so the path ends exactly at end.
        val easedProgress = 1f - (1f - overallProgress).pow(3)
        return PointF(
            start.x + (end.x - start.x) * easedProgress +
                sin(overallProgress * PI).toFloat() * horizontalSway,
            start.y + (end.y - start.y) * easedProgress,
        )
    }

    fun particlePosition(
        origin: PointF,
        endOffset: PointF,
        progress: Float,
    ): PointF {
        // Quadratic ease-out: progress 0.5 places the particle at 0.75 of its offset.
        val easedProgress = 1f - (1f - progress.coerceIn(0f, 1f)).pow(2)
        return PointF(
            origin.x + endOffset.x * easedProgress,
            origin.y + endOffset.y * easedProgress,
        )
    }
}
