/*
 * Holds an on-screen error message with an optional code and the time it occurred; plain builds
 * one with no code, stamped with the current time.
 */
package com.briletec.iwsdevices

/**
 * Screen error with an optional structured code.
 */
data class ScreenErrorPresentation(
    val message: String,
    val code: String?,
    val occurredAtMillis: Long,
) {
    val isSecureConnectionError: Boolean
        get() = code == "SECURE_CONNECTION_ERROR"

    companion object {
        fun plain(message: String, occurredAtMillis: Long = System.currentTimeMillis()): ScreenErrorPresentation =
            ScreenErrorPresentation(
                message = message,
                code = null,
                occurredAtMillis = occurredAtMillis,
            )
    }
}
