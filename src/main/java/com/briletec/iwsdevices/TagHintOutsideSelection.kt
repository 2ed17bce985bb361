/*
 * Clears a selection when a touch starts outside a hint view by wrapping the window's callback.
 * Each ACTION_DOWN is tested against the hint's global visible rectangle, and every event is then
 * forwarded unchanged. Call attach once, then dispose.
 */
package com.briletec.iwsdevices

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.Window

internal class TagHintOutsideSelection(
    private val window: Window,
    private val hint: View,
    private val clear: () -> Unit,
) {
    private val previous = window.callback
    private var installed: Window.Callback? = null
    private var disposed = false

    // Wraps the window callback so that a touch starting outside the hint clears the selection.
    fun attach() {
        val source = previous ?: return
        installed = object : Window.Callback by source {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                if (!disposed && event.actionMasked == MotionEvent.ACTION_DOWN) {
                    val bounds = Rect().also(hint::getGlobalVisibleRect)
                    if (!bounds.contains(event.rawX.toInt(), event.rawY.toInt())) clear()
                }
                return source.dispatchTouchEvent(event)
            }
        }
        window.callback = installed
    }

    fun dispose() {
        // Restores the old callback only if nothing has replaced our wrapper since; otherwise the
        // disposed flag alone keeps the still-chained wrapper inert.
        if (window.callback === installed) window.callback = previous
        disposed = true
    }
}
