/*
 * Holds one decoded beacon reading; serviceUuid and frameType default, so callers supply only the
 * other fields.
 */
package fr.quatania.sos.ble.wkf300

data class Wkf300ScanResult(
    val deviceAddress: String,
    val deviceName: String,
    val namespace: String,
    val instanceId: String,
    val instancePrefix: String,
    val txPower: Int,
    val reserved: String,
    val rssi: Int,
    val timestamp: Long,
    val serviceUuid: String = "FEAA",
    val frameType: Int = 0x00,
)
