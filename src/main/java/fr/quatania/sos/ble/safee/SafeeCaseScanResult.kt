/*
 * One sighting of a Safee case, persisted by markDetected and associate.
 */
package fr.quatania.sos.ble.safee

data class SafeeCaseScanResult(
    val deviceName: String,
    val deviceAddress: String,
    val rssi: Int,
    val serviceUuidMatched: Boolean,
    val bondState: Int,
    val detectedAt: Long,
)
