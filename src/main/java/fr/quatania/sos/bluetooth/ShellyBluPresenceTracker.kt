/*
 * Updates the stored presence data of the associated button from each decoded advertisement and
 * derives status strings from that data. record drops repeated frames, learns the beacon interval
 * with a weighted average, and updates the last-seen time, battery, RSSI and name in
 * SecureDeviceStore. state turns the last-seen time and the learned interval into CONNECTED,
 * DEGRADED or OUT_OF_RANGE windows, and proximity buckets an RSSI value. The object keeps no state
 * of its own; everything lives in the store passed in.
 */
package fr.quatania.sos.bluetooth

import fr.quatania.sos.storage.SecureDeviceStore

import kotlin.math.roundToInt

object ShellyBluPresenceTracker {
    private const val NO_PACKET_ID_WINDOW_MS = 2_000L
    private const val MIN_BEACON_INTERVAL_MS = 2_000L
    private const val MAX_BEACON_INTERVAL_MS = 10 * 60 * 1000L
    private const val DEFAULT_CONNECTED_WINDOW_MS = 2 * 60 * 1000L
    private const val MIN_CONNECTED_WINDOW_MS = 30_000L
    private const val MAX_CONNECTED_WINDOW_MS = 5 * 60 * 1000L
    private const val DEFAULT_DEGRADED_WINDOW_MS = 5 * 60 * 1000L
    private const val MIN_DEGRADED_WINDOW_MS = 2 * 60 * 1000L
    private const val MAX_DEGRADED_WINDOW_MS = 15 * 60 * 1000L

    /**
     * Button presses are always recorded; plain beacons are recorded only when beacon tracking is
     * on.
     */
    fun shouldRecord(beaconEnabled: Boolean, advertisement: ShellyBluAdvertisement): Boolean {
        return beaconEnabled || advertisement.buttonPress != null
    }

    fun record(
        store: SecureDeviceStore,
        advertisement: ShellyBluAdvertisement
    ): ShellyBluPresenceUpdate {
        val previousPacketId = store.bluButtonLastBeaconPacketId
        val previousPacketAt = store.bluButtonLastBeaconPacketAt
        // Without a packet id, repeated frames are deduplicated by a short time window
        val isNewPacket = if (advertisement.packetId != null) {
            // A packet id equal to the stored one marks a retransmission of the same frame.
            previousPacketId == null || advertisement.packetId != previousPacketId
        } else {
            previousPacketAt <= 0L ||
                advertisement.detectedAt - previousPacketAt >= NO_PACKET_ID_WINDOW_MS
        }

        if (isNewPacket) {
            // The first packet gives no interval. Gaps outside 2 s to 10 min, such as a 30 min
            // gap, are not used, so they do not skew the average.
            if (previousPacketAt > 0L) {
                val interval = advertisement.detectedAt - previousPacketAt
                if (interval in MIN_BEACON_INTERVAL_MS..MAX_BEACON_INTERVAL_MS) {
                    store.bluButtonBeaconIntervalMs = smoothInterval(
                        previous = store.bluButtonBeaconIntervalMs,
                        current = interval
                    )
                }
            }
            // A frame without an id stores null, so the next frame that has an id always counts as
            // new.
            store.bluButtonLastBeaconPacketId = advertisement.packetId
            store.bluButtonLastBeaconPacketAt = advertisement.detectedAt
        }

        // An older detection time never replaces a newer one, so results that arrive out of order
        // cannot move the last-seen time back.
        if (advertisement.detectedAt >= store.bluButtonLastDetectedAt) {
            store.bluButtonLastDetectedAt = advertisement.detectedAt
        }
        advertisement.battery?.let { store.bluButtonBattery = it }
        store.bluButtonRssi = smoothRssi(store.bluButtonRssi, advertisement.rssi)
        if (store.bluButtonName.isNullOrBlank()) store.bluButtonName = advertisement.name
        return ShellyBluPresenceUpdate(
            isNewPacket = isNewPacket,
            smoothedRssi = store.bluButtonRssi ?: advertisement.rssi,
            intervalMs = store.bluButtonBeaconIntervalMs
        )
    }

    fun state(
        associated: Boolean,
        bluetoothEnabled: Boolean,
        lastSeenAt: Long,
        intervalMs: Long?,
        now: Long = System.currentTimeMillis()
    ): String {
        if (!associated) return "UNKNOWN"
        if (!bluetoothEnabled) return "DISCONNECTED"
        if (lastSeenAt <= 0L) return "UNKNOWN"

        // A clock that jumps backwards is treated as seen just now.
        val elapsed = (now - lastSeenAt).coerceAtLeast(0L)
        // The windows scale with the learned interval. A 30 s interval gives 90 s connected and
        // 240 s degraded. A 5 s interval gives 15 s, raised to the 30 s floor, and 40 s, raised to
        // 2 min.
        val connectedWindow = intervalMs
            ?.times(3)
            ?.coerceIn(MIN_CONNECTED_WINDOW_MS, MAX_CONNECTED_WINDOW_MS)
            ?: DEFAULT_CONNECTED_WINDOW_MS
        val degradedWindow = intervalMs
            ?.times(8)
            ?.coerceIn(MIN_DEGRADED_WINDOW_MS, MAX_DEGRADED_WINDOW_MS)
            ?: DEFAULT_DEGRADED_WINDOW_MS

        return when {
            elapsed <= connectedWindow -> "CONNECTED"
            elapsed <= degradedWindow -> "DEGRADED"
            else -> "OUT_OF_RANGE"
        }
    }

    fun proximity(rssi: Int?): String {
        return when {
            rssi == null -> "UNKNOWN"
            rssi >= -60 -> "NEAR"
            rssi >= -75 -> "MEDIUM"
            else -> "FAR"
        }
    }

    fun smoothRssi(previous: Int?, current: Int): Int {
        // History weighs three times the new sample: previous -70 and current -50 give -65.
        return if (previous == null) current else ((previous * 0.75) + (current * 0.25)).roundToInt()
    }

    fun smoothInterval(previous: Long?, current: Long): Long {
        // Same 3 to 1 weighting, truncated: 10000 and 20000 give 12500.
        return if (previous == null) current else (previous * 0.75 + current * 0.25).toLong()
    }
}
