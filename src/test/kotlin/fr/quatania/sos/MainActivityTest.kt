/*
 * Drives MainActivity under Robolectric through a Compose rule against a local centre object,
 * covering activation by typed code, pasted payload and scanned QR result, a refused code,
 * sign-out, device settings applied at start and a mobile SIA test. Each test first dismisses the
 * onboarding with "Plus tard", then works through the settings screens. Results that arrive
 * asynchronously are awaited by polling for text for up to ten seconds. The centre's devices map
 * is the shared state read by the assertions after each flow.
 */
package fr.quatania.sos

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.client.android.Intents
import fr.quatania.sos.host.CentreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A new centre for each test instance, so devices and codes from one test never reach another;
     * stopCentre closes it after every test.
     */
    private val centre = CentreStandIn()

    @After
    fun stopCentre() = centre.close()

    private fun skipOnboarding() = compose.onNodeWithText("Plus tard").performClick()

    /**
     * Polls the semantics tree for up to 10 000 ms until some node contains the text as a
     * substring; waitUntil throws on timeout, which fails the test.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Fills the activation field with either a bare code or a full payload and submits it; callers
     * then wait for the result text, since activation completes asynchronously.
     */
    private fun activateWith(text: String) {
        compose.onNodeWithText("Paramètres").performClick()
        compose.onNodeWithText("Mes informations").performClick()
        compose.onNodeWithText("Code d'activation").performTextInput(text)
        compose.onNodeWithText("Activer").performClick()
    }

    @Test
    fun appStartsOnItsScreenWithEveryTab() {
        skipOnboarding()
        listOf("Aide", "Historique", "Escorte", "Repères", "Paramètres").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Appareil non activé").assertExists()
    }

    @Test
    fun typedCodeActivatesAgainstTheCentre() {
        skipOnboarding()
        // A bare code is submitted here, so the store gets the centre's base URL beforehand; the
        // payload test below checks instead that a payload sets apiBaseUrl by itself.
        compose.activity.store.apiBaseUrl = centre.baseUrl
        activateWith(centre.mintActivationCode())
        waitForText("Téléphone activé")
        // single() also asserts that the activation registered exactly one device.
        val device = centre.devices.values.single()
        compose.onNodeWithText("Aide").performClick()
        // The Aide tab must show status_active formatted with the id the centre gave the device,
        // tying the screen to the centre's record.
        compose.onNodeWithText(compose.activity.getString(R.string.status_active, device.id)).assertExists()
    }

    @Test
    fun refusedCodeLeavesThePhoneInactiveThenAPastedPayloadActivates() {
        skipOnboarding()
        // NOPE0000 is not a code from mintActivationCode, so the centre refuses it: no device is
        // created and the store stays inactive.
        activateWith(centre.payloadFor("NOPE0000"))
        waitForText("Activation impossible")
        assertTrue(centre.devices.isEmpty())
        assertFalse(compose.activity.store.isActivated)

        // The field still holds the refused payload, which is how the node is found;
        // performTextReplacement swaps it for a payload around a newly minted code.
        compose.onNodeWithText(centre.payloadFor("NOPE0000")).performTextReplacement(centre.payloadFor(centre.mintActivationCode()))
        compose.onNodeWithText("Activer").performClick()
        waitForText("Téléphone activé")
        assertEquals(centre.baseUrl, compose.activity.store.apiBaseUrl)
    }

    @Test
    fun scannedQrCodeActivates() {
        skipOnboarding()
        compose.onNodeWithText("Paramètres").performClick()
        compose.onNodeWithText("Mes informations").performClick()
        compose.onNodeWithText("Scanner un QR code").performClick()
        val shadow = shadowOf(compose.activity)
        // Robolectric records the scan launched for a result instead of starting a scanner;
        // receiveResult returns RESULT_OK with the payload in Intents.Scan.RESULT, as a successful
        // scan would.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(
            request.intent,
            Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, centre.payloadFor(centre.mintActivationCode())),
        )
        waitForText("Téléphone activé")
        assertEquals(1, centre.devices.size)
    }

    @Test
    fun signOutDissociatesThePhone() {
        skipOnboarding()
        activateWith(centre.payloadFor(centre.mintActivationCode()))
        waitForText("Se déconnecter")
        compose.onNodeWithText("Se déconnecter").performClick()
        compose.onNodeWithText("Dissocier").performClick()
        waitForText("Code d'activation")
        assertTrue(centre.devices.isEmpty())
        assertFalse(compose.activity.store.isActivated)
    }

    @Test
    fun deviceConfigAtStartHidesTabsAndSetsTheExternalButtonMode() {
        skipOnboarding()
        activateWith(centre.payloadFor(centre.mintActivationCode()))
        waitForText("Se déconnecter")
        // The device's settings are changed on the centre after activation, so they can only reach
        // the phone once the activity is recreated.
        centre.devices.values.single().apply {
            appMode = "sos"
            externalButtonMode = "wkf300"
            beaconEnabled = false
        }
        compose.activityRule.scenario.recreate()
        skipOnboarding()
        // The wait targets Escorte disappearing, the first sign that the settings arrived; then
        // Repères must be gone, Historique kept, and the store must hold wkf300 with the beacon
        // turned off.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Escorte").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Repères").assertDoesNotExist()
        compose.onNodeWithText("Historique").assertExists()
        assertEquals("wkf300" to false, compose.activity.store.externalButtonMode to compose.activity.store.bluBeaconEnabled)
    }

    @Test
    fun centrePageSiaTestReachesTheReceiverTheCentreNames() {
        skipOnboarding()
        // The receiver accepts account 5678, and the centre's mobileSia JSON points the phone at
        // its host and port as the primary target.
        val receiver = fr.quatania.sos.host.SiaReceiverStandIn(accounts = setOf("5678"))
        centre.mobileSia = org.json.JSONObject().put("enabled", true).put("account", "5678")
            .put("primary_host", receiver.host).put("primary_port", receiver.port)
        activateWith(centre.payloadFor(centre.mintActivationCode()))
        waitForText("Téléphone activé")
        // The SIA config is fetched explicitly after activation, and the test waits until
        // mobileSiaConfig is non-null before running the SIA test.
        compose.activity.refreshMobileSiaConfig()
        compose.waitUntil(10_000) { compose.activity.mobileSiaConfig != null }
        // use closes the receiver after the block; runBlocking waits for runMobileSiaTest to
        // return true, and the receiver must have got exactly one event whose qualifier followed
        // by its code reads 1602.
        receiver.use {
            assertTrue(kotlinx.coroutines.runBlocking { compose.activity.runMobileSiaTest() })
            assertEquals("1602", it.received.single().let { event -> event.qualifier + event.code })
        }
        // The last result, read after the receiver is closed, must still record the
        // acknowledgement.
        assertTrue(compose.activity.mobileSiaLastResult!!.acknowledged)
    }
}
