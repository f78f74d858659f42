/*
 * Spherical helpers for navigation: great-circle distance in metres, initial bearing, signed
 * bearing difference, and a decoder that turns a six-decimal encoded polyline into points.
 * RouteGeometry builds on the distance, bearing and difference helpers and on the shared Earth
 * radius.
 */
package fr.quatania.sos.navigation

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal const val EARTH_RADIUS_METERS = 6_371_008.8

/**
 * Haversine distance in metres; h is clamped so rounding can never push sqrt or asin outside their
 * domain.
 */
fun navDistance(a: NavPoint, b: NavPoint): Double {
    val lat = Math.toRadians(b.lat - a.lat)
    val lng = Math.toRadians(b.lng - a.lng)
    val h = sin(lat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(lng / 2).pow(2)
    return 2 * EARTH_RADIUS_METERS * asin(sqrt(h.coerceIn(0.0, 1.0)))
}

fun navBearing(a: NavPoint, b: NavPoint): Double {
    val lat1 = Math.toRadians(a.lat)
    val lat2 = Math.toRadians(b.lat)
    val lng = Math.toRadians(b.lng - a.lng)
    val y = sin(lng) * cos(lat2)
    val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(lng)
    // atan2 gives -180..180; adding 360 and taking the remainder maps it to 0..360, so due west
    // (-90) becomes 270.
    return (Math.toDegrees(atan2(y, x)) + 360) % 360
}

fun decodePolyline6(encoded: String?): List<NavPoint> {
    // Keep arithmetic bounded so a malformed continuation bit cannot throw
    // or run forever while decoding.
    if (encoded.isNullOrBlank() || encoded.length > 400_000) return emptyList()
    var index = 0; var lat = 0L; var lng = 0L
    val output = ArrayList<NavPoint>()
    fun component(): Long? {
        var value = 0L; var shift = 0
        while (index < encoded.length && shift <= 30) {
            val raw = encoded[index++].code - 63
            if (raw !in 0..63) return null
            value = value or ((raw and 0x1F).toLong() shl shift)
            // Zigzag sign: odd values are negative, so 3 decodes to -2 and 4 decodes to 2.
            if (raw < 0x20) return if (value and 1L == 1L) (value shr 1).inv() else value shr 1
            shift += 5
        }
        return null
    }
    while (index < encoded.length) {
        // Each component is a delta added to the running millionths-of-a-degree totals; one broken
        // component discards the whole line.
        lat += component() ?: return emptyList()
        lng += component() ?: return emptyList()
        val point = NavPoint(lat / 1_000_000.0, lng / 1_000_000.0)
        if (!point.valid() || output.size >= 20_000) return emptyList()
        if (output.lastOrNull() != point) output += point
    }
    // Consecutive duplicates are dropped above, so fewer than two distinct points yields an empty
    // list.
    return output.takeIf { it.size >= 2 }.orEmpty()
}

/**
 * Signed shortest turn from a to b: 350 to 10 gives 20, and 10 to 350 gives -20.
 */
fun bearingDelta(a: Double, b: Double) = ((b - a + 540) % 360) - 180
