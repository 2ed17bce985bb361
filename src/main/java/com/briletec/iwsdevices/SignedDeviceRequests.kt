/*
 * Runs blocks one at a time under one shared lock, returning each block's result.
 */
package com.briletec.iwsdevices

object SignedDeviceRequests {
    private val lock = Any()

    fun <T> run(block: () -> T): T =
        synchronized(lock) {
            block()
        }
}
