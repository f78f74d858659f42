/*
 * Smooths timestamped compass headings into one estimate and rejects invalid or out-of-order
 * samples. State persists across offer calls until reset clears it.
 */
package fr.quatania.sos.navigation

import kotlin.math.exp

class HeadingFilter {
    private var heading: Double? = null
    private var timestamp = Long.MIN_VALUE

    fun reset() {
        heading = null
        timestamp = Long.MIN_VALUE
    }

    fun offer(degrees: Double, atMillis: Long): Double? {
        // A rejected sample returns null and leaves the state unchanged. The initial
        // Long.MIN_VALUE timestamp lets any non-negative first time pass.
        if (degrees.isInfinite() || degrees.isNaN() || atMillis < 0 || atMillis <= timestamp) return null
        val incoming = normalizeHeading(degrees)
        val current = heading
        // Exponential smoothing with a 140 ms time constant; stale estimates are replaced outright
        val estimate = if (current == null || atMillis - timestamp > 3_000) incoming else {
            val elapsed = (atMillis - timestamp).toDouble()
            // Example: 140 ms after the previous sample, alpha = 1 − e⁻¹ ≈ 0.63 of the delta is
            // applied.
            val alpha = 1.0 - exp(-elapsed / 140.0)
            normalizeHeading(current + bearingDelta(current, incoming) * alpha)
        }
        heading = estimate
        timestamp = atMillis
        return estimate
    }
}
