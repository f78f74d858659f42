/*
 * Result of one record call: new-frame flag, smoothed RSSI and learned interval.
 */
package fr.quatania.sos.bluetooth

data class ShellyBluPresenceUpdate(
    val isNewPacket: Boolean,
    val smoothedRssi: Int,
    val intervalMs: Long?
)
