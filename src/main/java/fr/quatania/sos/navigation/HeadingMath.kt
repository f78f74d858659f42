/*
 * Heading helpers: normalizing to [0, 360), deriving a heading from a nine-element matrix, and
 * computing an arrow rotation relative to the camera bearing.
 */
package fr.quatania.sos.navigation

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Adding 360 before the second modulo handles negative input: −30 gives 330, and 720 gives 0.
 */
fun normalizeHeading(degrees: Double): Double = ((degrees % 360.0) + 360.0) % 360.0

fun magneticScreenHeading(matrix: FloatArray): Double? {
    if (matrix.size != 9 || matrix.any { it.isInfinite() || it.isNaN() }) return null
    // When entries 1 and 4 have length under 0.35, the negated entries 2 and 5 are used instead.
    // Below 0.1 the direction is undefined and null is returned.
    val upAxisNearFlat = hypot(matrix[1].toDouble(), matrix[4].toDouble()) < 0.35
    val eastX = if (upAxisNearFlat) -matrix[2].toDouble() else matrix[1].toDouble()
    val northY = if (upAxisNearFlat) -matrix[5].toDouble() else matrix[4].toDouble()
    if (hypot(eastX, northY) < 0.1) return null
    // atan2(east, north) measures clockwise from north: east 1 and north 0 give 90.
    return normalizeHeading(atan2(eastX, northY).let(Math::toDegrees))
}

/**
 * Non-finite inputs fall back: the heading falls back to the fallback heading, then to 0.
 */
fun navigationArrowRotation(
    cameraBearing: Double,
    heading: Double?,
    fallbackHeading: Double,
): Float =
    bearingDelta(
        (cameraBearing.takeUnless(Double::isInfinite)?.takeUnless(Double::isNaN)) ?: 0.0,
        (heading?.takeUnless(Double::isInfinite)?.takeUnless(Double::isNaN))
            ?: fallbackHeading.takeUnless(Double::isInfinite)?.takeUnless(Double::isNaN)
            ?: 0.0,
    ).toFloat()
