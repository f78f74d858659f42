/*
 * Holds one immutable view of a Safee Case's settings and its last known device readings.
 */
package fr.quatania.sos.ble.safee

/**
 * The defaults describe a case that is disabled and has never been seen.
 */
data class SafeeCaseSnapshot(
    val enabled: Boolean = false,
    val supervisionEnabled: Boolean = true,
    val deviceName: String? = null,
    val deviceAddress: String? = null,
    val lastSeenAt: Long = 0L,
    val bondState: Int = 0,
    val batteryPercent: Int? = null,
    val firmwareVersion: String? = null,
    val alarmState: String? = null,
    val silentState: String? = null,
    val connectionState: SafeeCaseConnectionState = SafeeCaseConnectionState.DISABLED
)
