package fr.quatania.sos.ble.wkf300

import java.util.UUID

/**
 * The Eddystone service (16-bit 0xFEAA on the Bluetooth base UUID) that carries the WKF300's UID
 * frames.
 */
object Wkf300Uuids {
    val EDDYSTONE_SERVICE_UUID: UUID = UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb")
}
