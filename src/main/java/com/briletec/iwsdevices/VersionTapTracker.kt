/*
 * Counts taps until the required count is reached, then stays active and returns true for every
 * tap until reset.
 */
package com.briletec.iwsdevices

class VersionTapTracker(private val requiredTapCount: Int = 5) {
    private var tapCount = 0
    private var active = false

    fun registerTap(): Boolean {
        if (active) return true
        tapCount += 1
        if (tapCount >= requiredTapCount) active = true
        return active
    }

    fun reset() {
        tapCount = 0
        active = false
    }
}
