package fr.quatania.sos.bluetooth

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.location.LocationManager
import android.os.Looper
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
class ShellyBluScannerTest {
    private val button = "3C:2E:F5:71:A0:10"

    @Test
    fun aLongPressAdvertisedByTheButtonReachesTheScannerDecoded() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(context.getSystemService(LocationManager::class.java)!!).setLocationEnabled(true)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val received = mutableListOf<ShellyBluAdvertisement>()
        val errors = mutableListOf<String>()

        val leScanner = shadowOf(adapter.bluetoothLeScanner)
        // Flags, then BTHome service data: long press, packet id 42, battery 95 %.
        leScanner.addScanResult(scanResult(button, "020106" + "0A16D2FC44002A015F3A04", -58))
        // The button's scan response carries only its name, no BTHome data: dropped.
        leScanner.addScanResult(scanResult(button, "0A09" + "534242542D30303243", -58))
        // An Eddystone frame from another device matches neither filter.
        leScanner.addScanResult(scanResult("11:22:33:44:55:66", "0303AAFE" + "0816AAFE00C5007175", -40))

        val scanner = ShellyBluScanner(context, received::add, errors::add, ShellyBluScanner.bthomeScanFilters(button))
        assertTrue(scanner.start())
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(emptyList<String>(), errors)
        val press = received.single()
        assertEquals(button, press.address)
        assertEquals(-58, press.rssi)
        assertEquals(ShellyButtonPress.LONG_PRESS, press.buttonPress)
        assertEquals(42, press.packetId)
        assertEquals(95, press.battery)
    }

    private fun scanResult(address: String, advertisingHex: String, rssi: Int): ScanResult {
        val bytes = advertisingHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, bytes) as ScanRecord
        val device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!
            .adapter.getRemoteDevice(address)
        @Suppress("DEPRECATION")
        return ScanResult(device, record, rssi, 0L)
    }
}
