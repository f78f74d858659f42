/*
 * Drives CriticalLocationManager against Robolectric's shadow LocationManager, feeding GPS fixes
 * by hand and running the main looper so the listener callbacks fire. The tests cover how accuracy
 * and age map to a reliability class, a last-known read followed by a high-accuracy search, and
 * escort tracking until it is stopped. They also cover the null or false results when location is
 * off. Coroutines start on Dispatchers.Unconfined, so they run to their first suspension on the
 * test thread and resume inline when the looper delivers a fix; this lets isCompleted be checked
 * between steps.
 */
package fr.quatania.sos.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CriticalLocationManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val system = shadowOf(app.getSystemService(LocationManager::class.java))
    private lateinit var manager: CriticalLocationManager

    @Before
    fun setUp() {
        // The manager is an application-wide singleton; each test has a new application.
        CriticalLocationManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        system.setLocationEnabled(true)
        manager = CriticalLocationManager.get(app)
    }

    @Test
    fun reliabilityClassesFromAccuracyAndAge() {
        // The test points pin the bounds: 35 m and 30 s are still reliable. 36 m, 30.001 s or no
        // accuracy drop to degraded. 151 m, 120.001 s or a negative age are lost.
        assertEquals(GpsReliability.RELIABLE, classifyGpsReliability(35f, 30_000L))
        assertEquals(GpsReliability.DEGRADED, classifyGpsReliability(36f, 0L))
        assertEquals(GpsReliability.DEGRADED, classifyGpsReliability(10f, 30_001L))
        assertEquals(GpsReliability.DEGRADED, classifyGpsReliability(null, 0L))
        assertEquals(GpsReliability.LOST, classifyGpsReliability(151f, 0L))
        assertEquals(GpsReliability.LOST, classifyGpsReliability(5f, 120_001L))
        assertEquals(GpsReliability.LOST, classifyGpsReliability(5f, -1L))
    }

    @Test
    fun lastKnownThenHighAccuracySearchReturnTheBestSimulatedFix() {
        simulate(48.8490, 60f)
        val lastKnown = CoroutineScope(Dispatchers.Unconfined).async { manager.loadRecentLastKnown() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lastKnown.isCompleted)
        assertEquals(48.8490, runBlocking { lastKnown.await() }!!.latitude, 1e-9)

        val search = CoroutineScope(Dispatchers.Unconfined).async { manager.collectHighAccuracyFix() }
        advance(1_000L)
        simulate(48.8500, 40f)
        advance(1_200L)
        simulate(48.8501, 15f)
        advance(1_400L)
        // After 3.6 s and fixes of 40 m and 15 m, the search is still open. The 12 m fix below
        // ends it, and that fix is both returned and kept as the recent fix.
        assertFalse(search.isCompleted)
        simulate(48.8502, 12f)

        assertTrue(search.isCompleted)
        val fix = runBlocking { search.await() }!!
        assertEquals(12f, fix.accuracy)
        assertEquals(48.8502, fix.latitude, 1e-9)
        assertEquals(GpsReliability.RELIABLE, fix.reliability())
        assertEquals(fix, manager.peekRecentFix())
    }

    @Test
    fun escortTrackingDeliversFixesUntilStopped() {
        val fixes = mutableListOf<CriticalLocationFix>()
        assertTrue(manager.startEscortTracking { fixes += it })
        simulate(48.8500, 10f)
        advance(11_000L)
        simulate(48.8510, 8f)

        assertEquals(listOf(48.8500, 48.8510), fixes.map { it.latitude })
        // Stopping returns the last fix delivered, and a fix simulated after that no longer
        // reaches the callback.
        assertEquals(fixes.last(), manager.stopEscortTracking())
        advance(11_000L)
        simulate(48.8520, 8f)
        assertEquals(2, fixes.size)
    }

    @Test
    fun nothingIsDeliveredWhenLocationIsOff() {
        system.setLocationEnabled(false)
        val fixes = mutableListOf<CriticalLocationFix>()

        assertFalse(manager.startEscortTracking { fixes += it })
        assertNull(runBlocking { manager.collectHighAccuracyFix() })
        simulate(48.8500, 10f)
        assertTrue(fixes.isEmpty())
        assertNull(manager.peekRecentFix())
        assertNull(runBlocking { manager.loadRecentLastKnown() })
    }

    private fun simulate(latitude: Double, accuracy: Float) {
        system.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 2.35
            this.accuracy = accuracy
            // The time and the elapsed realtime come from the same simulated clock, so each fix is
            // fresh when it is delivered.
            time = 1_700_000_000_000L + SystemClock.elapsedRealtime()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
