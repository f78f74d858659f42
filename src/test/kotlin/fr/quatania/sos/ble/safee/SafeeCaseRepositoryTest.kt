/*
 * Follows one SafeeCaseRepository through its lifecycle: new and disabled, associated from a scan
 * result, connected, then forgotten. The checks show that forget clears the device identity and
 * the last readings, while the enabled and supervision settings survive.
 */
package fr.quatania.sos.ble.safee

import android.bluetooth.BluetoothDevice
import fr.quatania.sos.host.HostApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SafeeCaseRepositoryTest {
    private val repository = SafeeCaseRepository(RuntimeEnvironment.getApplication())

    @Test
    fun associatingEnablesTheCaseAndForgettingClearsItButKeepsTheSettings() {
        assertEquals(SafeeCaseConnectionState.DISABLED, repository.snapshot().connectionState)
        // Set to false before association, and the last assertion expects it still false after
        // forget.
        repository.supervisionEnabled = false
        repository.associate(SafeeCaseScanResult("Safee case", "C0:FF:EE:00:00:01", -60, true, BluetoothDevice.BOND_NONE, 1_000L))
        repository.batteryPercent = 80
        // A blank name is passed on purpose. The snapshot still shows the scanned "Safee case", so
        // a blank name does not overwrite the stored one.
        repository.markConnected(" ", "C0:FF:EE:00:00:01", BluetoothDevice.BOND_BONDED)

        val associated = repository.snapshot()
        // enabled was never set here, so associating is what switches it on.
        assertTrue(associated.enabled)
        assertEquals("Safee case", associated.deviceName)
        assertEquals(SafeeCaseConnectionState.CONNECTED, associated.connectionState)

        repository.forget()
        val forgotten = repository.snapshot()
        assertEquals(SafeeCaseConnectionState.NOT_ASSOCIATED, forgotten.connectionState)
        assertNull(forgotten.deviceAddress)
        // The battery of 80 set above is gone, so forget also drops readings.
        assertNull(forgotten.batteryPercent)
        assertTrue(forgotten.enabled)
        assertEquals(false, forgotten.supervisionEnabled)
    }
}
