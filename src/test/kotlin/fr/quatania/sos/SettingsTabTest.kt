/*
 * Drives MainActivity's settings screens under Robolectric through the Compose rule: each test
 * taps visible French labels, then checks the activity's state, its store, the intents it started
 * and the centre object. Every test starts at onboarding. openSettings gets past it to the
 * settings list, and activate goes on to link the device to the centre with a freshly minted code,
 * so tests that need a linked device call activate first. Work that finishes later is awaited with
 * waitFor, which polls a condition on the idle UI thread for up to ten seconds. Started activities
 * and services are read from Robolectric shadows, which queue each intent until a test takes it.
 */
package fr.quatania.sos

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.host.CentreStandIn
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings tab's pages, each job through MainActivity as the user reaches it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    /**
     * Launches MainActivity before each test; compose.activity is the live instance that the
     * assertions below read and change.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit builds a new test instance for each test, so every test gets its own centre, and
     * stopCentre closes it afterwards.
     */
    private val centre = CentreStandIn()

    @After
    fun stopCentre() = centre.close()

    /**
     * onNodeWithText needs exactly one matching node. The scroll is wrapped in runCatching so the
     * same helper also works for labels that are not inside a scrollable container.
     */
    private fun tap(text: String) {
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * runOnIdle evaluates the condition on the main thread once Compose is idle, so activity
     * fields are not read during a recomposition; after 10 000 ms waitUntil fails the test.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.runOnIdle(condition) }

    /**
     * fetchSemanticsNodes asserts nothing, so an empty list just means "not yet". A substring
     * match also finds the text inside a longer message.
     */
    private fun waitForText(text: String) = waitFor {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Skips the onboarding and opens the settings list. */
    private fun openSettings() {
        // Dismisses the onboarding that shows first on a fresh start.
        tap("Plus tard")
        // More than one node carries this label, so the first one is taken instead of failing on
        // the ambiguity.
        compose.onAllNodesWithText("Paramètres").onFirst().performClick()
    }

    /** The "Paramètres" row, named by its subtitle (the tab's own label reads the same). */
    private fun openProtection() = compose.onNode(hasText("Bouton BLU", substring = true)).performScrollTo().performClick()

    /**
     * The centre mints an activation code and payloadFor turns it into what the field takes. The
     * disconnect button appearing is the sign that activation finished.
     */
    private fun activate() {
        openSettings()
        tap("Mes informations")
        compose.onNodeWithText("Code d'activation").performTextInput(centre.payloadFor(centre.mintActivationCode()))
        tap("Activer")
        waitForText("Se déconnecter")
    }

    /**
     * generateSequence stops at the first null, so this drains the shadow's queue. A call both
     * returns the services started since the previous call and discards them.
     */
    private fun startedServiceActions(): List<Intent> =
        generateSequence { shadowOf(compose.activity.application).nextStartedService }.toList()

    @Test
    fun informationAndBackReturnToTheList() {
        openSettings()
        tap("Informations")
        // The information page shows the app's version name.
        compose.onNodeWithText("0.1.0").assertExists()
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithText("Mes informations").assertExists()
    }

    @Test
    fun cameraPhotoReachesTheCentreThenIsDeleted() {
        activate()
        tap("Prendre une photo")
        // The camera button starts an activity for a result. The test answers that same intent
        // with RESULT_OK and a bitmap under "data", the extra that carries a camera thumbnail.
        val shadow = shadowOf(compose.activity)
        val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        // single() also asserts that activation registered exactly one device at the centre.
        val device = centre.devices.values.single()
        // Success needs all three: the centre holds a photo, the local file is written and the
        // page offers deletion.
        waitFor { device.photo != null && compose.activity.profilePhotoFile().isFile && compose.onAllNodesWithText("Supprimer la photo").fetchSemanticsNodes().isNotEmpty() }

        tap("Supprimer la photo")
        // The file goes first; the page follows once the photo's version moves on.
        waitFor { device.photo == null && !compose.activity.profilePhotoFile().exists() && compose.onAllNodesWithText("Supprimer la photo").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theCentresPhotoIsFetchedWhenTheAppStarts() {
        activate()
        // These three bytes are not an image. The check compares raw bytes, so the local file must
        // hold exactly what the centre serves.
        val photo = byteArrayOf(1, 2, 3)
        centre.devices.values.single().photo = photo
        // Recreating the activity runs its start-up path again, and that path is expected to
        // download the centre's photo.
        compose.activityRule.scenario.recreate()
        waitFor { compose.activity.profilePhotoFile().let { it.isFile && it.readBytes().contentEquals(photo) } }
    }

    @Test
    fun galleryPhotoReachesTheCentre() {
        activate()
        tap("Galerie")
        // Unlike the start-up test, the gallery path is given real JPEG bytes, an 8×8 black image
        // written by ImageIO.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val uri = Uri.parse("content://media/external/images/1")
        // Makes contentResolver.openInputStream on this URI return the JPEG bytes.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg.toByteArray()))
        val shadow = shadowOf(compose.activity)
        // A gallery pick comes back with the image's URI as the result intent's data.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { centre.devices.values.single().photo != null }
    }

    @Test
    fun dissociationWaitsForItsConfirmation() {
        activate()
        tap("Se déconnecter")
        // Cancel on the confirmation dialog must leave both sides untouched: the store is still
        // activated and the centre still counts one device.
        tap("Annuler")
        assertTrue(compose.activity.store.isActivated)
        assertEquals(1, centre.devices.size)
    }

    @Test
    fun centrePageTestsTheConnectionAndShowsTheSiaSetupItRefreshes() {
        activate()
        tap("Centre")
        // No receiver listens on the port the centre names: the SIA test reports its failure.
        centre.mobileSia = org.json.JSONObject().put("enabled", true).put("account", "5678")
            .put("primary_host", "127.0.0.1").put("primary_port", java.net.ServerSocket(0).use { it.localPort })
        // Refreshing fetches the SIA settings from the centre, so account "5678" appears only
        // after this tap.
        tap("Actualiser")
        waitForText("5678")
        tap("Envoyer un test SIA")
        waitForText("Test SIA non acquitté")
        // The failed test is kept on the activity as well as shown on the page.
        assertEquals("FAILED", compose.activity.mobileSiaLastResult?.status)

        tap("Tester la connexion")
        waitForText("Centre joignable")

        // With the centre marked down, the same connection test must report it as unreachable.
        centre.up = false
        tap("Tester la connexion")
        waitForText("Centre injoignable")
    }

    @Test
    fun permissionsPageShowsEachStateAndOpensTheSystemScreens() {
        // Only fine location is granted, so the page must show "while in use" and ask for "always
        // allow". refreshPermissionState makes the activity read the new grant.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.runOnIdle { compose.activity.refreshPermissionState() }
        openSettings()
        tap("Autorisations")
        compose.onNodeWithText("Accordee pendant l'utilisation.").assertExists()
        compose.onNodeWithText("Choisissez Toujours autoriser dans les reglages Android.").assertExists()
        compose.onNodeWithText("Autorisations essentielles manquantes").assertExists()

        // Each tap must start exactly one activity; nextStartedActivity pops them in tap order,
        // which is the order the action list below expects.
        val opened = listOf("Réglages de localisation", "Réglages de l'application", "Réglages des notifications", "Exemption batterie")
            .map { tap(it); shadowOf(compose.activity).nextStartedActivity }
        assertEquals(listOf(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), opened.map { it.action })
        // The notification screen is aimed at this app through the package extra, and the battery
        // exemption through a "package:" data URI.
        assertEquals(compose.activity.packageName, opened[2].getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals("package:${compose.activity.packageName}", opened[3].dataString)
    }

    @Test
    fun returnSecurityCodesKeepDigitsOnlyAndRefuseShortCodes() {
        openSettings()
        openProtection()
        tap("Retour sécurisé")
        val field = compose.onNodeWithText("Code normal")
        // The letters are dropped, leaving "12", and two digits are too short for the save button.
        field.performTextReplacement("12ab")
        field.assert(hasText("12"))
        compose.onNodeWithText("Enregistrer les codes").assertIsNotEnabled()

        // Non-digits are removed and the result is capped: "1234-5678 9" gives 123456789, and only
        // its first eight digits, 12345678, stay.
        field.performTextReplacement("1234-5678 9")
        field.assert(hasText("12345678"))
        val duress = compose.onNodeWithText("Code sous contrainte")
        // "ab" leaves the duress field empty, which also keeps saving disabled.
        duress.performTextReplacement("ab")
        compose.onNodeWithText("Enregistrer les codes").assertIsNotEnabled()
        // "98 76" becomes "9876"; four digits are accepted.
        duress.performTextReplacement("98 76")
        tap("Enregistrer les codes")
        assertEquals("12345678", compose.activity.store.escortSecurityCode)
        assertEquals("9876", compose.activity.store.escortDuressCode)
        assertTrue(compose.activity.historyEntries.any { it.title == "Codes de securite mis a jour" })
    }

    @Test
    fun speakerAndSilentModeReachTheService() {
        openSettings()
        openProtection()
        tap("Sons et audio opérateur")
        // Discards the service intents queued so far, so the list read below holds only those from
        // the two toggles.
        startedServiceActions()
        tap("Haut-parleur")
        tap("Mode discret total")
        val actions = startedServiceActions()
        // The speaker toggle is expected to turn the speaker off, so it starts on; silent mode
        // starts off and is turned on.
        assertFalse(actions.first { it.action == SosForegroundService.ACTION_SET_SPEAKER }
            .getBooleanExtra(SosForegroundService.EXTRA_SPEAKER_ENABLED, true))
        assertTrue(actions.first { it.action == SosForegroundService.ACTION_SET_APP_SILENT_MODE }
            .getBooleanExtra(SosForegroundService.EXTRA_APP_SILENT_MODE_ENABLED, false))
        assertTrue(compose.activity.appSilentModeEnabled)
    }

    @Test
    fun sirenSourcesNotificationSoundsAndOperatorVolumeAreKept() {
        openSettings()
        openProtection()
        tap("Sons et audio opérateur")
        val store = compose.activity.store
        // Each siren source is a switch; turning one off is stored and asks the service to reload
        // its audio settings.
        tap(SosSirenSource.SCREEN.title)
        assertFalse(store.sirenEnabled(SosSirenSource.SCREEN))
        assertTrue(startedServiceActions().any { it.action == SosForegroundService.ACTION_REFRESH_AUDIO })

        tap(AppNotificationSound.CENTER.title)
        assertFalse(store.notificationSoundEnabled(AppNotificationSound.CENTER))
        // Each notification sound has its own button that opens that sound's Android channel
        // settings.
        compose.onNodeWithContentDescription("Réglages Android : ${AppNotificationSound.CENTER.title}").performScrollTo().performClick()
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)

        // The operator volume slider is the only node that has a SetProgress action. Setting it to
        // 40 must store 40 percent.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        compose.runOnIdle { assertEquals(40, store.operatorVolumePercent) }
    }

    @Test
    fun bluetoothPageAssociatesSetsAPressActionAndForgets() {
        openSettings()
        openProtection()
        tap("Bouton Bluetooth")
        // Scan permissions, location and the adapter are all enabled before the search, so the tap
        // below starts a scan.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(compose.activity.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        tap("Rechercher un bouton")
        assertTrue(compose.activity.bluButtonScanning)
        val button = ShellyBluAdvertisement("3C:2E:F5:00:00:01", "SBBT-002C", -58, System.currentTimeMillis(), 1, 90, null, false)
        // Discovered buttons are injected straight into the activity instead of coming from the
        // scan.
        compose.runOnIdle { compose.activity.discoveredBluButtons = listOf(button) }
        tap("Associer")
        assertEquals(button.address, compose.activity.store.bluButtonAddress)

        // The single-press action is picked in a dialog and saved; the press row then shows the
        // action's label.
        tap("Appui simple")
        compose.onNodeWithText("SOS").performClick()
        compose.onNodeWithText("Enregistrer").performClick()
        assertEquals(BluButtonAction.SOS, compose.activity.store.getBluButtonActionConfig(ShellyButtonPress.SINGLE_PRESS).action)
        compose.onNode(hasText("Appui simple") and hasText("Alerte SOS")).assertExists()
        // An escort press names its favourite: the first saved one, or the one chosen
        compose.runOnIdle {
            listOf("fav-1" to "Maison", "fav-2" to "Travail").forEach { (id, label) ->
                compose.activity.saveEscortFavorite(EscortFavoriteAddress(id, label, "", 43.9, 4.8))
            }
        }
        tap("Double appui")
        // "Escorte" also appears outside the dialog, so the match is limited to nodes inside it.
        compose.onNode(hasText("Escorte") and hasAnyAncestor(isDialog())).performClick()
        // Picking the second favourite saves its id, "fav-2", not its label.
        compose.onNodeWithText("Travail").performClick()
        compose.onNodeWithText("Enregistrer").performClick()
        assertEquals(BluButtonActionConfig(BluButtonAction.ESCORT, "fav-2"), compose.activity.store.getBluButtonActionConfig(ShellyButtonPress.DOUBLE_PRESS))

        // Forgetting clears the stored address and brings back the empty notice.
        tap("Oublier ce bouton")
        assertNull(compose.activity.store.bluButtonAddress)
        compose.onNodeWithText("Aucun bouton associé.").assertExists()
    }

    @Test
    fun wkf300PageAsksForTheBatteryExemptionAndOpensTheAjaxScreenWhoseBackReturnsToIt() {
        openSettings()
        tap("Développeur")
        // Selecting this developer mode is what lets the protection page list this device's page.
        tap("WKF 300")
        tap("Ouvrir la protection")
        tap("WKF300")
        tap("Autoriser activite permanente")
        // Only the battery exemption request is checked, through its action and its "package:"
        // URI.
        val exemption = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:${compose.activity.packageName}", exemption.action to exemption.dataString)
        tap("Associer Ajax")
        compose.onNodeWithText("Module Ajax WKF300").assertExists()
        // Back from the Ajax screen returns to the WKF300 page it was opened from.
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithText("Associer Ajax").assertExists()
    }

    @Test
    fun developerModesOpenTheChosenButtonPageAndHideTabs() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(compose.activity.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        openSettings()
        tap("Développeur")
        // Choosing this mode is stored on the device as "safee".
        tap("Safee")
        assertEquals("safee", compose.activity.store.externalButtonMode)
        tap("Ouvrir la protection")
        tap("Safee Case")
        // The page's first switch is supervision, which is on until this click turns it off.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        assertFalse(compose.activity.safeeCaseSnapshot.supervisionEnabled)
        // The centre's mode alone lets a fresh install scan for its case
        tap("Associer Safee Case")
        assertTrue(compose.activity.safeeCaseScanning)

        // Two Back presses lead back to the list that holds the developer page.
        compose.onNodeWithContentDescription("Retour").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Retour").performClick()
        tap("Développeur")
        tap("WKF 300")
        tap("Ouvrir la protection")
        tap("WKF300")
        // On this page the first switch is the panic link, which starts off and is turned on here.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        assertTrue(compose.activity.wkf300Snapshot.ajaxPanicEnabled)
        tap("Scanner")
        assertTrue(compose.activity.wkf300Scanning)

        compose.onNodeWithContentDescription("Retour").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Retour").performClick()
        tap("Développeur")
        // The SOS-only mode is stored as "sos" and removes the escort tab from the screen.
        tap("SOS seul")
        assertEquals("sos", compose.activity.store.mobileAppMode)
        compose.onNodeWithText("Escorte").assertDoesNotExist()
    }
}
