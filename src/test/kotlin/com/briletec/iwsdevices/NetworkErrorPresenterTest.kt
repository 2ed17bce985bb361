/* How network failures are shown: the cause chain's kind, the device time text, the screen error. */
package com.briletec.iwsdevices

import java.io.IOException
import java.net.SocketTimeoutException
import java.security.cert.CertificateException
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.*
import org.junit.Test

class NetworkErrorPresenterTest {
    private fun code(e: Throwable) = NetworkErrorPresenter.presentation(e).code

    @Test fun presentation() {
        // The SSL failure is found as the cause of an IOException, so the whole cause chain is
        // searched.
        assertEquals(NetworkErrorPresentation("SECURE_CONNECTION_ERROR", NetworkErrorPresenter.SECURE_CONNECTION_MESSAGE),
            NetworkErrorPresenter.presentation(IOException(SSLHandshakeException("x"))))
        // A certificate failure under a timeout still counts as a secure-connection error, so it
        // outranks the timeout.
        assertEquals("SECURE_CONNECTION_ERROR", code(SocketTimeoutException().initCause(CertificateException())))
        // A timeout two causes deep is found.
        assertEquals(NetworkErrorPresentation("NETWORK_TIMEOUT", NetworkErrorPresenter.TIMEOUT_MESSAGE),
            NetworkErrorPresenter.presentation(RuntimeException(IOException(SocketTimeoutException()))))
        // A plain IOException falls back to the generic connection error.
        assertEquals(NetworkErrorPresentation("NETWORK_ERROR", NetworkErrorPresenter.CONNECTION_MESSAGE),
            NetworkErrorPresenter.presentation(IOException("x")))
        val a = IOException()
        val b = IOException()
        a.initCause(b)
        // a and b now cause each other. The search must stop on this cycle, and it ends in the
        // generic code.
        b.initCause(a)
        assertEquals("NETWORK_ERROR", code(a))
    }

    @Test fun dateTimeAndScreenError() {
        // 5000 ms after the epoch in GMT+3 is 03:00:05 on 1 Jan 1970, written as day.month.year
        // with a 24-hour time, even with Locale.US.
        assertEquals("01.01.1970, 03:00:05", NetworkErrorPresenter.formatDeviceDateTime(5_000, TimeZone.getTimeZone("GMT+3"), Locale.US))
        // The flag follows the code the presenter gives: an SSL handshake failure sets it.
        assertTrue(ScreenErrorPresentation("m", code(SSLHandshakeException("x")), 0).isSecureConnectionError)
        assertFalse(ScreenErrorPresentation("m", code(IOException()), 0).isSecureConnectionError)
        // plain carries no network code, so the flag is off.
        assertFalse(ScreenErrorPresentation.plain("m").isSecureConnectionError)
    }
}
