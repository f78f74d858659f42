package fr.quatania.sos.ble.wkf300

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import fr.quatania.sos.host.HostApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class Wkf300BleScannerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun reportsAWkf300UidBeaconAndIgnoresAnotherNamespace() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val found = mutableListOf<Wkf300ScanResult>()
        assertTrue(Wkf300BleScanner(app, onDevice = { found += it }, onError = { throw AssertionError(it) }).start())
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()

        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(adapter, "AA:BB:CC:DD:EE:01", "00717565636C696E6B00"))
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(adapter, "AA:BB:CC:DD:EE:02", "0102030405060708090A"))

        val beacon = found.single()
        assertEquals("AA:BB:CC:DD:EE:01", beacon.deviceAddress)
        assertEquals("00717565636C696E6B00", beacon.namespace)
        assertEquals("0A1B2C3D4E5F", beacon.instanceId)
        assertEquals("0A1B2C3D", beacon.instancePrefix)
        assertEquals(-59, beacon.txPower)
        assertEquals(-70, beacon.rssi)
    }

    /** Flags, the Eddystone service list, then a 20-byte UID frame (type 00, tx power C5). */
    private fun beacon(adapter: BluetoothAdapter, address: String, namespace: String): ScanResult {
        val frame = hex("00C5" + namespace + "0A1B2C3D4E5F0000")
        val record = hex("020106" + "0303AAFE") + byteArrayOf((frame.size + 3).toByte(), 0x16, 0xAA.toByte(), 0xFE.toByte()) + frame
        return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -70, 0L)
    }

    private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
