/*
 * Shared test helpers: runs the main looper until a background result has landed.
 */
package com.briletec.iwsdevices

import android.os.Looper
import org.robolectric.Shadows.shadowOf

internal fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(10)
    }
}
