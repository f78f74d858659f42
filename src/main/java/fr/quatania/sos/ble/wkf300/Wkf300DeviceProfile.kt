/*
 * Immutable record of one saved WKF300 beacon, holding its address, Eddystone identifiers, custom
 * name and timestamps. The scanner's monitoring filters read deviceAddress, and timestamps default
 * to 0 when unset.
 */
package fr.quatania.sos.ble.wkf300

data class Wkf300DeviceProfile(
    val id: String,
    val type: String = Wkf300Constants.SOURCE,
    val deviceAddress: String,
    val deviceName: String,
    val namespace: String,
    val instancePrefix: String,
    val lastKnownInstanceId: String,
    val lastSeenAt: Long,
    val customName: String,
    val enabled: Boolean = true,
    val rssi: Int? = null,
    val lastEventAt: Long = 0L,
    val missingSince: Long = 0L,
    val lastMissingHistoryAt: Long = 0L,
    val lastCriticalMissingHistoryAt: Long = 0L
)
