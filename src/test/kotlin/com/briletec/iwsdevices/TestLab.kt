/*
 * Shared test helpers: runs the main looper until a background result has landed, and starts the
 * stub lab server with the keystore stand-in registered.
 */
package com.briletec.iwsdevices

import android.os.Looper
import com.briletec.iwsdevices.stubs.AndroidKeyStoreStandIn
import com.briletec.iwsdevices.stubs.LabServer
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

/** Registers the AndroidKeyStore stand-in and starts a LabServer; stop it in @After. */
internal fun startLab(): LabServer {
    AndroidKeyStoreStandIn.register()
    return LabServer().start()
}
