/*
 * Exercises MainActivity's own screen behaviour under Robolectric: the appearance choice across
 * recreation, the permission onboarding from intro video through completion and correction, and
 * the history tab's filters, export and folding. No real permission prompt or video player runs,
 * so grants, permission requests and the video's end are handled through Robolectric shadows.
 * Assertions read either semantics nodes or activity fields such as onboardingPermissionState and
 * permissionOnboardingVisible.
 */
package fr.quatania.sos

import android.Manifest
import android.content.Intent
import android.widget.VideoView
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun appearanceChoiceIsKeptAcrossRestarts() {
        click("Plus tard")
        click("Paramètres")
        click("Clair")
        // recreate() rebuilds the activity, so Clair still being selected shows the choice
        // outlives that instance; the onboarding shows again and is dismissed first.
        compose.activityRule.scenario.recreate()
        click("Plus tard")
        compose.onNodeWithText("Clair").assertIsSelected()
        compose.onNodeWithText("Sombre").assertIsNotSelected()
    }

    @Test
    fun onboardingWalksEachStepThenOffersCorrectionAndReopens() {
        // The intro plays the app's film; its end moves on to the first step.
        compose.waitForIdle()
        // views(...) walks the Android views under the decor view; single() requires exactly one
        // VideoView, whose URI must end in the raw id of safereturn_onboarding, and calling its
        // completion listener by hand stands for the film ending.
        val video = views(compose.activity.window.decorView).filterIsInstance<VideoView>().single()
        assertTrue(shadowOf(video).videoURIString.endsWith("/${R.raw.safereturn_onboarding}"))
        shadowOf(video).onCompletionListener.onCompletion(null)
        click("Commencer")
        // Location is granted on the shadow application before Autoriser is clicked, so the step
        // shows Autorisé without any system prompt.
        shadowOf(compose.activity.application)
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        click("Autoriser")
        compose.onNodeWithText("Autorisé").assertExists()
        // Each following step asks Android for its own permissions.
        val asked = (1..5).map {
            click("Suivant")
            click("Autoriser")
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        }
        assertEquals(
            listOf(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                listOf(Manifest.permission.RECORD_AUDIO), listOf(Manifest.permission.CAMERA), listOf(Manifest.permission.POST_NOTIFICATIONS)),
            asked,
        )
        // Two further Suivant clicks reach the last step.
        repeat(2) { click("Suivant") }
        click("Terminer")
        // Completion is recorded even though several permissions were requested and never granted.
        assertTrue(compose.activity.onboardingPermissionState.completed)

        // Background location is still missing: the correction reopens the onboarding on that step.
        click("Corriger les autorisations")
        compose.onNodeWithText("Autorisations à corriger").assertExists()
        compose.onNodeWithText("Position toujours autorisée").assertExists()
        // Here Plus tard closes the reopened onboarding, which must also clear
        // permissionOnboardingVisible.
        click("Plus tard")
        compose.onNodeWithText("Position toujours autorisée").assertDoesNotExist()
        assertFalse(compose.activity.permissionOnboardingVisible)

        // Reopened from the settings, it starts after the intro video, already seen.
        click("Paramètres")
        click("Autorisations")
        click("Revoir l'assistant d'autorisations")
        compose.onNodeWithText("Commencer").assertExists()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun historyTabShowsTheJournalFiltersItAndExportsTheVisibleRows() {
        click("Plus tard")
        val store = compose.activity.store
        appendAppHistory(store, "SOS", "Alerte envoyée", "centre prévenu")
        appendAppHistory(store, "ESCORT", "Retour sécurisé terminé", "arrivée")
        // createdAt ten days back (10 × 86 400 000 ms) puts this row outside the 7-day filter
        // chosen below; the other two, given no createdAt, later appear under Aujourd’hui.
        appendAppHistory(store, "SOS", "Alerte ancienne", createdAt = System.currentTimeMillis() - 10 * 86_400_000L)
        click("Historique")
        compose.onNodeWithText("Alerte envoyée").assertExists()
        compose.onNodeWithText("Retour sécurisé terminé").assertExists()
        compose.onNodeWithText("Alerte ancienne").assertExists()

        click("Toutes les dates")
        click("7 derniers jours")
        compose.onNodeWithText("Alerte ancienne").assertDoesNotExist()
        compose.onNodeWithText("Alerte envoyée").assertExists()

        // The SOS filter is applied on top of the date filter, leaving only Alerte envoyée, which
        // is why the export entry reads 1.
        click("SOS")
        compose.onNodeWithText("Retour sécurisé terminé").assertDoesNotExist()
        compose.onNodeWithContentDescription("Options de l’historique").performClick()
        click("Exporter visible (1)")
        // Export starts a chooser; the shared text is the EXTRA_TEXT of the Intent wrapped in its
        // EXTRA_INTENT, and it must contain only the visible row.
        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("Alerte envoyée"))
        assertFalse(text.contains("Retour sécurisé") || text.contains("Alerte ancienne"))

        // A day folds and opens again; a row opens its steps.
        click("Aujourd’hui")
        compose.onNodeWithText("Alerte envoyée").assertDoesNotExist()
        click("Aujourd’hui")
        // centre prévenu, the fourth argument given to appendAppHistory, only shows once its row
        // is opened.
        click("Alerte envoyée")
        compose.onNodeWithText("centre prévenu").assertExists()
    }
}
