/*
 * Renders Wkf300SettingsScreen over a real Wkf300Repository and checks that each action on the
 * screen changes the stored profile: associating from a discovered beacon, switching the profile
 * off with its toggle, and forgetting it. A refresh lambda copies the repository snapshot into
 * Compose state after every write, so the screen follows storage. findAssociated is checked
 * alongside: it must match a later beacon from the associated button and stop matching once the
 * profile is off.
 */
package fr.quatania.sos.ble.wkf300

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import fr.quatania.sos.host.HostApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class Wkf300SettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val repository = Wkf300Repository(RuntimeEnvironment.getApplication())
    /**
     * Its instance id and the later copy's both begin with "0A1B2C3D", the same text as the fifth
     * constructor argument.
     */
    private val pressed = Wkf300ScanResult("AA:BB:CC:DD:EE:01", "", "00717565636C696E6B00", "0A1B2C3D4E5F", "0A1B2C3D", -59, "0000", -70, 1_000L)

    @Test
    fun associatingThenSwitchingOffAndForgettingActOnTheStoredProfile() {
        // Set before rendering so the screen starts with the feature on.
        repository.enabled = true
        var snapshot by mutableStateOf(repository.snapshot())
        // Every writing callback calls this; otherwise the screen would keep showing the old
        // snapshot.
        val refresh = { snapshot = repository.snapshot() }
        compose.setContent {
            Wkf300SettingsScreen(
                snapshot = snapshot,
                scanning = false,
                discoveredDevices = listOf(pressed),
                onBack = {},
                onScan = {},
                onAssociate = { repository.associate(it); refresh() },
                onForget = { repository.forget(it); refresh() },
                onProfileEnabledChange = { id, enabled -> repository.setProfileEnabled(id, enabled); refresh() },
                onAjaxPanicEnabledChange = {},
                onOpenAjaxSettings = {},
            )
        }

        compose.onNodeWithText("Associer").performScrollTo().performClick()
        val profile = repository.profiles().single()
        // The first profile receives the default name "WKF300 1".
        assertEquals("WKF300 1", profile.customName)
        // A later beacon from the same button carries another instance suffix and still matches.
        assertNotNull(repository.findAssociated(pressed.copy(instanceId = "0A1B2C3D9999")))

        // Picks the switch in the row whose sibling shows the profile name, so the click reaches
        // this profile's toggle.
        compose.onNode(isToggleable() and hasAnySibling(hasText("WKF300 1"))).performScrollTo().performClick()
        assertFalse(repository.profiles().single().enabled)
        // A disabled profile no longer matches even the exact beacon it was created from.
        assertNull(repository.findAssociated(pressed))

        compose.onNodeWithText("Oublier").performScrollTo().performClick()
        // Forget removes the profile, leaving the stored list empty.
        assertEquals(emptyList<Wkf300DeviceProfile>(), repository.profiles())
        assertEquals(Wkf300ConnectionState.NOT_ASSOCIATED, repository.snapshot().connectionState)
    }
}
