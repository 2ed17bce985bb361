/*
 * Updates a preview's countdown label and the enabled state of its tag checkboxes and confirm
 * button. It re-posts itself on the label every 250 ms until the deadline passes, and it leaves
 * the controls disabled afterwards.
 */
package com.briletec.iwsdevices

import android.os.SystemClock
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import java.util.Locale

internal class CountdownRunnable(
    private val countdown: TextView,
    private val activity: MainActivity,
    private val currentPreview: MainActivity.Preview,
    private val tagControls: List<CheckBox>,
    private val confirmButton: Button
) : Runnable {
    override fun run() {
        // Stops without re-posting once the label is detached or another preview has replaced this
        // one, so a stale runnable ends its own loop.
        if (countdown.isAttachedToWindow && activity.preview?.id == currentPreview.id) {
            val left = (currentPreview.deadlineElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            // Rounds up to whole seconds: 1,001 ms left shows 00:02, and 1 ms shows 00:01.
            val seconds = (left + 999L) / 1000L
            val active = left > 0 && !activity.loading
            countdown.text = if (left > 0) "Осталось %02d:%02d".format(Locale.getDefault(), seconds / 60L, seconds % 60L) else "Время истекло — отсканируйте метку снова"
            countdown.setTextColor(activity.color(if (left > 0) R.color.muted else R.color.red))
            tagControls.forEach { it.isEnabled = active }
            confirmButton.isEnabled = active
            confirmButton.alpha = if (active) 1f else 0.55f
            if (left > 0) countdown.postDelayed(this, 250L)
        }
    }
}
