/*
 * Checks, under Robolectric's shadow CompanionDeviceManager, that presence observation of a Shelly
 * button starts only once the system holds an association for its address. It also checks that
 * removing the association ends it. The companion feature is first declared on the shadow package
 * manager, and the addresses passed differ in case on purpose.
 */
package fr.quatania.sos.bluetooth

import android.companion.CompanionDeviceManager
import android.content.pm.PackageManager
import fr.quatania.sos.host.HostApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ShellyCompanionDeviceTest {
    @Test
    fun anAssociatedButtonIsObservedUntilItsAssociationIsRemoved() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true)
        val manager = shadowOf(context.getSystemService(CompanionDeviceManager::class.java)!!)
        val button = "3c:2e:f5:71:a0:10"

        assertFalse(ShellyCompanionDevice.startObserving(context, button))

        manager.addAssociation(button)
        // The store keeps the address in upper case; the match ignores case.
        assertTrue(ShellyCompanionDevice.startObserving(context, button.uppercase()))
        // The shadow records the address as it was passed in, which is upper case here.
        assertEquals(button.uppercase(), manager.lastObservingDevicePresenceDeviceAddress)

        ShellyCompanionDevice.removeAssociation(context, button.uppercase())
        assertFalse(ShellyCompanionDevice.isAssociated(context, button))
    }
}
