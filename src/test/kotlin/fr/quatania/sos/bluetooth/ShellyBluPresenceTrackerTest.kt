/*
 * Checks how the presence tracker turns parsed button beacons into stored state, and how it judges
 * presence and distance. The beacon helper builds a five-byte frame with the packet id and battery
 * in fixed places. Each record call updates the SecureDeviceStore it is given, and Robolectric
 * supplies the application that store needs. State and proximity are checked as pure functions of
 * their arguments.
 */
package fr.quatania.sos.bluetooth

import fr.quatania.sos.host.HostApplication
import fr.quatania.sos.storage.SecureDeviceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ShellyBluPresenceTrackerTest {
    private val t0 = 1_700_000_000_000L

    private fun beacon(packetId: Int, battery: Int, rssi: Int, at: Long) = ShellyBluAdvertisementParser.parse(
        address = "3C:2E:F5:71:A0:10",
        name = "SBBT-002C",
        rssi = rssi,
        serviceData = byteArrayOf(0x44, 0x00, packetId.toByte(), 0x01, battery.toByte()),
        detectedAt = at,
    )!!

    @Test
    fun beaconsKeepLastSeenBatterySmoothedSignalAndInterval() {
        val store = SecureDeviceStore(RuntimeEnvironment.getApplication())

        assertTrue(ShellyBluPresenceTracker.record(store, beacon(1, 90, -80, t0)).isNewPacket)
        // A repeat of the same packet refreshes the signal but not the interval.
        val repeat = ShellyBluPresenceTracker.record(store, beacon(1, 90, -60, t0 + 500))
        assertFalse(repeat.isNewPacket)
        // The expected -75 lies a quarter of the way from the earlier -80 toward the new -60.
        assertEquals(-75, repeat.smoothedRssi)
        assertEquals(null, repeat.intervalMs)

        assertEquals(10_000L, ShellyBluPresenceTracker.record(store, beacon(2, 89, -75, t0 + 10_000)).intervalMs)
        // The raw gap here is 14 000 ms. The expected 11 000 is a quarter of the way from the
        // previous 10 000 toward it, the same ratio as the signal.
        assertEquals(11_000L, ShellyBluPresenceTracker.record(store, beacon(3, 89, -75, t0 + 24_000)).intervalMs)
        // A gap longer than ten minutes is an absence, not an interval.
        assertEquals(11_000L, ShellyBluPresenceTracker.record(store, beacon(4, 88, -75, t0 + 24_000 + 11 * 60_000)).intervalMs)
        // A late result never moves the last-seen time back.
        ShellyBluPresenceTracker.record(store, beacon(5, 88, -75, t0))

        assertEquals(t0 + 24_000 + 11 * 60_000, store.bluButtonLastDetectedAt)
        assertEquals(88, store.bluButtonBattery)
        assertEquals("SBBT-002C", store.bluButtonName)
    }

    @Test
    fun stateFollowsTheBeaconIntervalWithinItsBounds() {
        // Both flags are true, so only the time since the last beacon and the interval decide the
        // state.
        fun state(elapsed: Long, interval: Long?) =
            ShellyBluPresenceTracker.state(true, true, lastSeenAt = t0, intervalMs = interval, now = t0 + elapsed)

        // A 20 s beacon: three intervals clamp to 60 s connected, eight give 160 s degraded.
        assertEquals("CONNECTED", state(60_000, 20_000))
        assertEquals("DEGRADED", state(60_001, 20_000))
        assertEquals("DEGRADED", state(160_000, 20_000))
        assertEquals("OUT_OF_RANGE", state(160_001, 20_000))
        // A 5 s beacon is clamped up to 30 s and 2 min; no interval yet gives 2 and 5 min.
        assertEquals("DEGRADED", state(30_001, 5_000))
        assertEquals("OUT_OF_RANGE", state(120_001, 5_000))
        assertEquals("CONNECTED", state(120_000, null))
        assertEquals("OUT_OF_RANGE", state(300_001, null))

        // A false first flag gives UNKNOWN and a false second flag gives DISCONNECTED. A last-seen
        // time of zero gives UNKNOWN whatever the elapsed time.
        assertEquals("UNKNOWN", ShellyBluPresenceTracker.state(false, true, t0, null, t0))
        assertEquals("DISCONNECTED", ShellyBluPresenceTracker.state(true, false, t0, null, t0))
        assertEquals("UNKNOWN", ShellyBluPresenceTracker.state(true, true, 0L, null, t0))
    }

    @Test
    fun proximityBands() {
        // The bounds are pinned: -60 is NEAR, -61 to -75 is MEDIUM, -76 is FAR, and no signal is
        // UNKNOWN.
        assertEquals(
            listOf("NEAR", "MEDIUM", "MEDIUM", "FAR", "UNKNOWN"),
            listOf(-60, -61, -75, -76, null).map(ShellyBluPresenceTracker::proximity),
        )
    }
}
