/*
 * Drives SafeeCaseBleService against Robolectric's Bluetooth shadows and checks what happens when
 * a connected peripheral lacks the FF00 service. The connect helper runs the setup in the order
 * the service needs: permission, association in the shared repository, startMonitoring, then a
 * simulated GATT connection whose discoverable services the test chooses. The listener ignores
 * every callback except onError, which appends to errors. Each assertion reads one of three
 * results: the reported errors, the repository's connection state, or whether the shadow GATT was
 * closed.
 */
package fr.quatania.sos.ble.safee

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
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
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SafeeCaseBleServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = SafeeCaseRepository(app)
    /**
     * Only onError writes here, so an empty list means the service reported nothing.
     */
    private val errors = mutableListOf<String>()
    private val service = SafeeCaseBleService(app, repository, object : SafeeCaseBleService.Listener {
        override fun onConnected() = Unit
        override fun onReady() = Unit
        override fun onValue(value: SafeeCaseParsedValue) = Unit
        override fun onDisconnected(status: Int) = Unit
        override fun onError(message: String) { errors += message }
    })

    /** Associates the case, starts monitoring and answers the connection with the given service. */
    private fun connect(serviceUuid: UUID, alarm: BluetoothGattCharacteristic): BluetoothGatt {
        // Granted before startMonitoring so the connection attempt below already has the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        repository.associate(SafeeCaseScanResult("Safee case", ADDRESS, -60, true, BluetoothDevice.BOND_NONE, 1L))
        service.startMonitoring()
        // The state is already CONNECTING before any GATT callback arrives, so startMonitoring
        // itself requests the connection.
        assertEquals(SafeeCaseConnectionState.CONNECTING, repository.connectionState)
        val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(ADDRESS)
        // single() also asserts that startMonitoring opened exactly one GATT client for this
        // address.
        val gatt = shadowOf(device).bluetoothGatts.single()
        // The service is added before the connection change so that the discovery following the
        // connection finds it.
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(alarm) },
        )
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Runs the callbacks that the connection change posted on the main looper, including
        // discovery and the service's reaction to it. Without this step, the assertions would see
        // the state before discovery.
        shadowOf(Looper.getMainLooper()).idle()
        return gatt
    }

    @Test
    fun aDeviceWithoutTheFf00ServiceIsReportedAndClosed() {
        // This characteristic sits under a service other than FF00, which is the case under test.
        val other = BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0)
        val gatt = connect(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), other)

        assertEquals(listOf("Service FF00 absent sur ce peripherique"), errors)
        assertEquals(SafeeCaseConnectionState.ERROR, repository.connectionState)
        // The GATT must be closed, not left open, once the missing service is reported.
        assertTrue(shadowOf(gatt).isClosed)
    }

    private companion object {
        const val ADDRESS = "C0:FF:EE:00:00:01"
    }
}
