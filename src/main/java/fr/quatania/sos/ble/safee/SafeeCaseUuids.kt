/*
 * Holds the Bluetooth LE GATT UUIDs for the Safee Case: the FF00 service, its characteristics and
 * the notification descriptor.
 */
package fr.quatania.sos.ble.safee

import java.util.UUID

object SafeeCaseUuids {
    /**
     * Each uses the Bluetooth base UUID with a 16-bit short value.
     */
    val SERVICE_FF00: UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")
    val FF01_ALARM_EVENT: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
    val FF03_BATTERY: UUID = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb")
    val FF04_ALARM_STATE: UUID = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb")
    val FF05_SILENT_STATE: UUID = UUID.fromString("0000ff05-0000-1000-8000-00805f9b34fb")
    val FF06_FIRMWARE: UUID = UUID.fromString("0000ff06-0000-1000-8000-00805f9b34fb")
    val FF0F_OPTIONAL_NOTIFY: UUID = UUID.fromString("0000ff0f-0000-1000-8000-00805f9b34fb")

    /**
     * Writing this standard 0x2902 descriptor enables a characteristic's notifications.
     */
    val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
