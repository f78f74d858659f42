/*
 * Turns an Android BLE scan result that carries Eddystone UID service data into a
 * Wkf300ScanResult, rejecting anything that is not a UID frame of at least 18 bytes. Namespace,
 * instance and reserved bytes are written as uppercase hex strings, which the repository compares
 * later. isLikelyWkf300 then screens parsed results by advertised name or namespace.
 */
package fr.quatania.sos.ble.wkf300

import android.bluetooth.le.ScanResult
import android.os.ParcelUuid

import java.util.Locale

object Wkf300EddystoneParser {
    val EDDYSTONE_PARCEL_UUID = ParcelUuid(Wkf300Uuids.EDDYSTONE_SERVICE_UUID)

    fun parse(result: ScanResult): Wkf300ScanResult? {
        val record = result.scanRecord ?: return null
        val serviceData = record.getServiceData(EDDYSTONE_PARCEL_UUID) ?: return null
        if (serviceData.size < UID_FRAME_LENGTH) return null
        // Masking with 0xff reads the frame-type byte as unsigned before it is compared with
        // UID_FRAME_TYPE.
        if (serviceData[0].toInt() and 0xff != UID_FRAME_TYPE) return null
        // UID frame: byte 1 is the tx power, bytes 2..11 the namespace, bytes 12..17 the instance
        val namespace = serviceData.copyOfRange(2, 12).toHex()
        val instance = serviceData.copyOfRange(12, 18).toHex()
        if (namespace.isBlank() || instance.length != INSTANCE_ID_HEX_LENGTH) return null
        // txPower keeps the byte's sign, so 0xEB becomes -21. The two reserved bytes are read only
        // when the frame has 20 or more bytes; otherwise reserved is empty.
        return Wkf300ScanResult(
            deviceAddress = result.device.address,
            deviceName = record.deviceName.orEmpty().ifBlank { "" },
            namespace = namespace,
            instanceId = instance,
            instancePrefix = instancePrefix(instance),
            txPower = serviceData[1].toInt(),
            reserved = if (serviceData.size >= 20) serviceData.copyOfRange(18, 20).toHex() else "",
            rssi = result.rssi,
            timestamp = System.currentTimeMillis(),
        )
    }

    fun instancePrefix(instanceId: String): String = instanceId.take(Wkf300Constants.INSTANCE_PREFIX_HEX_LENGTH)

    /**
     * The name test ignores case. The namespace test is exact, and parsed namespaces are always
     * uppercase hex.
     */
    fun isLikelyWkf300(scan: Wkf300ScanResult): Boolean {
        return scan.deviceName.uppercase(Locale.US).contains("WKF300") ||
            scan.namespace == Wkf300Constants.EXPECTED_NAMESPACE
    }

    /**
     * The mask stops negative bytes from sign-extending, so byte -1 becomes "FF" rather than a
     * longer value.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02X".format(it.toInt() and 0xff) }

    private const val UID_FRAME_TYPE = 0x00
    private const val UID_FRAME_LENGTH = 18
    private const val INSTANCE_ID_HEX_LENGTH = 12
}
