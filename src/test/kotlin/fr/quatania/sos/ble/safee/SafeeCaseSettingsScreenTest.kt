/*
 * Renders SafeeCaseSettingsScreen with a real SafeeCaseRepository behind its association callback,
 * and counts calls to the test trigger. The snapshot lives in Compose state. When onAssociate
 * writes to the repository and replaces the snapshot, the screen recomposes to show the associated
 * case. The test button opens a confirmation dialog, and only its confirm button may reach
 * onTestTrigger.
 */
package fr.quatania.sos.ble.safee

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import fr.quatania.sos.host.HostApplication
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SafeeCaseSettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val repository = SafeeCaseRepository(RuntimeEnvironment.getApplication())

    @Test
    fun associatedCaseIsTestedOnlyAfterConfirmation() {
        // Held in mutableStateOf so that assigning a new snapshot in onAssociate triggers
        // recomposition. A plain var would leave the screen showing the unassociated state.
        var snapshot by mutableStateOf(repository.snapshot())
        var triggers = 0
        compose.setContent {
            SafeeCaseSettingsScreen(
                snapshot = snapshot,
                scanning = false,
                discoveredDevices = listOf(SafeeCaseScanResult("Safee case", "C0:FF:EE:00:00:01", -58, true, 10, 1_000L)),
                onBack = {},
                onEnabledChange = {},
                onSupervisionChange = {},
                onScan = {},
                onAssociate = { repository.associate(it); snapshot = repository.snapshot() },
                onForget = {},
                onTestTrigger = { triggers++ },
            )
        }

        compose.onNodeWithText("Associer").performScrollTo().performClick()
        assertEquals("C0:FF:EE:00:00:01", repository.snapshot().deviceAddress)
        // "Detecte" appears only after the recomposition that the new snapshot drives.
        compose.onNodeWithText("Detecte").assertExists()

        compose.onNodeWithText("Tester le bouton / lancer SOS").performScrollTo().performClick()
        compose.onNodeWithText("Annuler").performClick()
        // Cancel closes the dialog, and the zero count below shows onTestTrigger was not called.
        compose.onNodeWithText("Lancer le test bouton ?").assertDoesNotExist()
        assertEquals(0, triggers)

        compose.onNodeWithText("Tester le bouton / lancer SOS").performScrollTo().performClick()
        compose.onNodeWithText("Confirmer").performClick()
        compose.onNodeWithText("Lancer le test bouton ?").assertDoesNotExist()
        // Confirming once calls onTestTrigger exactly once, and the dialog closes as it did on
        // cancel.
        assertEquals(1, triggers)
    }
}
