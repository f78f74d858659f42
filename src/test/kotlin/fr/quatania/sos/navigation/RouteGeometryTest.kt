/*
 * Checks route progress on a fixed three-point route, and that progress is null for a NaN position
 * or for a route of one point.
 */
package fr.quatania.sos.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RouteGeometryTest {
    // About 111 m per 0.001 degree of latitude; the route goes north, then turns east.
    private val route = RouteGeometry(listOf(NavPoint(48.850, 2.350), NavPoint(48.853, 2.350), NavPoint(48.853, 2.355)))

    @Test
    fun progressGivesRemainingDistanceOffRouteAndTheNextTurn() {
        // The position is 0.001° north of the start and 0.0003° east of the first leg. That gives
        // about 22 m off route, about 222 m before the right turn, then about 367 m east.
        val progress = route.progress(NavPoint(48.851, 2.3503))!!
        assertEquals(0.0, progress.bearing, 1.0)
        assertEquals(22.0, progress.offRoute, 2.0)
        assertEquals(222.0 + 367.0, progress.remaining, 5.0)
        assertEquals("right", progress.turn)
        assertEquals(222.0, progress.turnDistance!!, 3.0)
    }

    @Test
    fun noProgressForAnInvalidPositionOrASinglePointRoute() {
        assertNull(route.progress(NavPoint(Double.NaN, 2.35)))
        assertNull(RouteGeometry(listOf(NavPoint(48.85, 2.35))).progress(NavPoint(48.85, 2.35)))
    }
}
