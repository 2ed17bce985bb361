/*
 * Maps a network failure to a code and a user-facing message, and formats device time for display.
 * presentation walks the throwable's cause chain and checks it in priority order: a TLS or
 * certificate error anywhere in the chain wins over a timeout, and anything else becomes a generic
 * connection error.
 */
package com.briletec.iwsdevices

import java.net.SocketTimeoutException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

internal object NetworkErrorPresenter {
    const val CONNECTION_MESSAGE = "Нет связи с сервером\nПроверьте подключение к сети"
    const val SECURE_CONNECTION_MESSAGE = "Не удалось установить защищённое соединение\nПроверьте дату и время на устройстве"
    const val TIMEOUT_MESSAGE = "Сервер не отвечает\nПопробуйте ещё раз"
    const val DATE_TIME_HELP_LINK = "Исправить дату и время"

    /**
     * Formats as day.month.year, hour:minute:second on a 24-hour clock, in the given zone.
     */
    fun formatDeviceDateTime(
        timeMillis: Long,
        timeZone: TimeZone = TimeZone.getDefault(),
        locale: Locale = Locale.getDefault()
    ): String =
        SimpleDateFormat("dd.MM.yyyy, HH:mm:ss", locale)
            .apply { this.timeZone = timeZone }
            .format(Date(timeMillis))

    fun presentation(error: Throwable): NetworkErrorPresentation {
        val chain = causeChain(error)
        // Checked first, so a secure-connection error that wraps a timeout, or is wrapped by one,
        // still reports SECURE_CONNECTION_ERROR.
        if (chain.any { it.isSecureConnectionError() }) {
            return NetworkErrorPresentation("SECURE_CONNECTION_ERROR", SECURE_CONNECTION_MESSAGE)
        }
        if (chain.any { it is SocketTimeoutException }) {
            return NetworkErrorPresentation("NETWORK_TIMEOUT", TIMEOUT_MESSAGE)
        }
        return NetworkErrorPresentation("NETWORK_ERROR", CONNECTION_MESSAGE)
    }

    private fun Throwable.isSecureConnectionError(): Boolean =
        this is SSLHandshakeException ||
            this is SSLPeerUnverifiedException ||
            this is CertificateException ||
            this is CertPathValidatorException

    // Collects at most 16 throwables, stopping at self-references and cycles
    private fun causeChain(error: Throwable): List<Throwable> {
        val chain = mutableListOf<Throwable>()
        var current: Throwable? = error
        // Causes deeper than sixteen levels are never classified.
        repeat(16) {
            val item = current ?: return chain
            chain += item
            current = item.cause?.takeIf { it !== item && it !in chain }
        }
        return chain
    }
}
