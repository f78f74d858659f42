/*
 * Publishes events of each kind on MobileInteractionBus from the UI thread and checks, in order,
 * the snackbar text or activity field each one must change. The snackbar helper waits up to five
 * seconds for the exact message, then dismisses it so the next published message becomes the
 * current one. Repository values are written before their update is published, and the test ends
 * by recreating the activity to check which help state survives.
 */
package fr.quatania.sos

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.quatania.sos.ble.safee.SafeeCaseRepository
import fr.quatania.sos.ble.wkf300.Wkf300Repository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the services publish on the bus reaches MainActivity's screen (its own class: the bus replays to later tests). */
@RunWith(RobolectricTestRunner::class)
class ServiceUpdatesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun publish(block: MobileInteractionBus.() -> Unit) = compose.runOnUiThread { MobileInteractionBus.block() }

    private fun snackbar(message: String) {
        compose.waitUntil(5_000) { compose.activity.snackbarHostState.currentSnackbarData?.visuals?.message == message }
        compose.runOnUiThread { compose.activity.snackbarHostState.currentSnackbarData?.dismiss() }
    }

    @Test
    fun escortHelpSiaAndButtonUpdatesReachTheScreen() {
        compose.onNodeWithText("Plus tard").performClick()
        val activity = compose.activity
        publish { publishEscortConnectivity(lost = true) }
        snackbar("Connexion cloud perdue. Reconnexion automatique en cours.")
        assertTrue(activity.escortConnectivityLost)
        publish { publishSiaFallback(true, "Relais SIA DC-09 actif") }
        snackbar("Relais SIA DC-09 actif")
        publish { publishEscortTimeout("evt-1") }
        snackbar("Heure limite depassee. SOS automatique active avec audio, video et tchat.")
        publish { publishEscortRisk(EscortRiskUpdate("VEHICLE", 80, "HIGH", true)) }
        assertEquals("HIGH" to true, activity.escortRiskLevel to activity.escortCheckInRequired)

        // The help flow is set to ASSISTANCE_ACTIVE first so the closure has a request to end; it
        // must return to NORMAL with the closure message as the session status.
        activity.helpFlowState = HelpFlowState.ASSISTANCE_ACTIVE
        publish { publishHelpRequestClosed("evt-2") }
        assertEquals(HelpFlowState.NORMAL to "Demande d'aide clôturée par le centre.", activity.helpFlowState to activity.sessionStatus)
        publish { publishProtectionPurged("SOS") }
        snackbar("Le centre a clôturé le traitement. Confirmez votre sécurité avec votre code.")

        // The repository value is written before the update is published, so the snapshot read
        // afterwards must carry it: deviceName for the Safee case, ajaxPanicEnabled for WKF300.
        SafeeCaseRepository(activity).deviceName = "Safee 1"
        publish { publishSafeeCase(SafeeCaseUpdate("Safee Case connecte")) }
        snackbar("Safee Case connecte")
        assertEquals("Safee 1", activity.safeeCaseSnapshot.deviceName)
        Wkf300Repository(activity).ajaxPanicEnabled = true
        publish { publishWkf300(Wkf300Update("WKF300 detecte")) }
        snackbar("WKF300 detecte")
        assertTrue(activity.wkf300Snapshot.ajaxPanicEnabled)

        // A closure is taken once: a screen made afresh during a later request keeps that request.
        activity.store.helpFlowState = HelpFlowState.REQUEST_SENT
        // The evt-2 closure was published earlier on a bus that replays, yet the stored
        // REQUEST_SENT must survive recreation.
        compose.activityRule.scenario.recreate()
        assertEquals(HelpFlowState.REQUEST_SENT, compose.activity.helpFlowState)
    }
}
