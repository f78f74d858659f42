/*
 * Locates a position along a fixed route. The constructor projects the points onto a flat plane
 * centred on the first point and stores cumulative great-circle lengths. progress then snaps the
 * position to the nearest segment, works out the distance passed and remaining, and scans up to
 * 800 m ahead for the first bend sharp enough to report as a turn.
 */
package fr.quatania.sos.navigation

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot

class RouteGeometry(val points: List<NavPoint>) {
    /**
     * East-west metres shrink with the cosine of latitude; taking the first point's latitude keeps
     * the projection accurate near the start.
     */
    private val scale = cos(Math.toRadians(points.firstOrNull()?.lat ?: 0.0))
    private val origin = points.firstOrNull() ?: NavPoint(0.0, 0.0)
    /**
     * bearingDelta wraps the longitude difference, so crossing the antimeridian stays small: going
     * from 179 to -179 gives 2 degrees.
     */
    private fun x(p: NavPoint) = Math.toRadians(bearingDelta(origin.lng, p.lng)) * EARTH_RADIUS_METERS * scale
    private fun y(p: NavPoint) = Math.toRadians(p.lat - origin.lat) * EARTH_RADIUS_METERS
    private val xs = points.map(::x)
    private val ys = points.map(::y)
    /**
     * prefix[i] is the distance in metres along the route to point i; prefix[0] stays 0.
     */
    private val prefix = DoubleArray(points.size)
    init { for (i in 1 until prefix.size) prefix[i] = prefix[i - 1] + navDistance(points[i - 1], points[i]) }

    fun progress(position: NavPoint): NavProgress? {
        if (!position.valid() || points.size < 2) return null
        val px = x(position); val py = y(position)
        var bestDistance = Double.POSITIVE_INFINITY; var bestSegment = 0; var bestRatio = 0.0
        for (i in 0 until points.lastIndex) {
            val dx = xs[i + 1] - xs[i]; val dy = ys[i + 1] - ys[i]
            // The projection parameter is clamped to the segment; the 0.001 floor stops a
            // zero-length segment from dividing by zero and gives it ratio 0.
            val ratio = (((px - xs[i]) * dx + (py - ys[i]) * dy) / (dx * dx + dy * dy).coerceAtLeast(0.001)).coerceIn(0.0, 1.0)
            val distance = hypot(px - xs[i] - dx * ratio, py - ys[i] - dy * ratio)
            if (distance < bestDistance) { bestDistance = distance; bestSegment = i; bestRatio = ratio }
        }
        val passed = prefix[bestSegment] + bestRatio * (prefix[bestSegment + 1] - prefix[bestSegment])
        val heading = navBearing(points[bestSegment], points[bestSegment + 1])
        for (i in bestSegment + 1 until points.size - 1) {
            val distance = prefix[i] - passed
            // prefix only grows, so once one vertex lies beyond 800 m, every later vertex does
            // too.
            if (distance > 800) break
            // Evaluate the bend with surrounding points, not only the
            // adjacent points, so very short segments do not distort it.
            if (distance < 8.0) continue
            var previous = i - 1
            // Both ends are widened until each covers at least 18 m of route or reaches the end of
            // the route.
            while (previous > 0 && prefix[i] - prefix[previous] < 18.0) previous--
            var next = i + 1
            while (next < points.lastIndex && prefix[next] - prefix[i] < 18.0) next++
            val before = navBearing(points[previous], points[i]); val after = navBearing(points[i], points[next])
            // Only clear bends between 38 and 145 degrees count as turns.
            val delta = bearingDelta(before, after); val absolute = abs(delta)
            // A positive delta is clockwise, so a bearing change from 0 to 90 is reported as a
            // right turn.
            if (absolute in 38.0..145.0) return NavProgress((prefix.last() - passed).coerceAtLeast(0.0), bestDistance, heading, distance, if (delta > 0) "right" else "left")
        }
        return NavProgress((prefix.last() - passed).coerceAtLeast(0.0), bestDistance, heading)
    }
}
