/*
 * Drives the bridge screen, reached from a beacon device page in developer settings, against a
 * gateway object that runs in the test's process. The tests cover a login that passes a TOTP
 * challenge, listing and choosing spaces, logging out, a refused password, a panic sent with and
 * without a position, and a panic caused by a beacon press through the scan receiver and
 * foreground service. What the gateway records (sessions, panics) is compared with what the app's
 * secure storage and history keep. Before each test a static singleton is reset by reflection so
 * location state does not carry over from another test.
 */
package fr.quatania.sos.ajaxbridge

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import fr.quatania.sos.MainActivity
import fr.quatania.sos.ble.wkf300.Wkf300BleForegroundService
import fr.quatania.sos.ble.wkf300.Wkf300EddystoneParser
import fr.quatania.sos.ble.wkf300.Wkf300Repository
import fr.quatania.sos.ble.wkf300.Wkf300ScanReceiver
import fr.quatania.sos.host.AjaxGatewayStandIn
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.readAppHistory
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AjaxBridgeTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val gateway = AjaxGatewayStandIn()
    /**
     * The gateway account that most tests log in with, holding two spaces, each on its own hub.
     */
    private val account = gateway.addAccount("alice@example.org", "s3cret").apply {
        spaces += AjaxGatewayStandIn.Space("space-home", "Maison", "hub-1")
        spaces += AjaxGatewayStandIn.Space("space-shop", "Boutique", "hub-2")
    }
    /**
     * A getter, because the activity only exists once the rule has launched it, which happens
     * after the fields are set up.
     */
    private val app get() = compose.activity.application

    @Before
    fun resetLocation() {
        // Sets the private static "instance" field to null, so a location manager held from an
        // earlier test is not reused.
        CriticalLocationManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopGateway() = gateway.close()

    /**
     * Unlike the settings tests, this polls the semantics tree directly, without runOnIdle.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** From the app's start: "Associer Ajax" on the WKF300 page opens the bridge screen, then logs in. */
    private fun openAndLogIn(email: String, password: String) {
        compose.onNodeWithText("Plus tard").performClick()
        compose.onAllNodesWithText("Paramètres").onFirst().performClick()
        // The path from the settings list to the bridge screen, one label per screen, each
        // scrolled into view before the click.
        listOf("Développeur", "WKF 300", "Ouvrir la protection", "WKF300", "Associer Ajax").forEach(::click)
        compose.onNodeWithText("Email Ajax").performTextInput(email)
        compose.onNodeWithText("Mot de passe Ajax").performTextInput(password)
        click("Se connecter")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** The input dispatcher advances the test clock to each event's time, so the hold lasts [millis] for the screen. */
    private fun holdPanicButton(millis: Long) =
        compose.onNodeWithText("APPUI LONG 3 S - TEST PANIQUE").performScrollTo().performTouchInput { down(center); advanceEventTime(millis); up() }

    @Test
    fun loginAnswersTheTotpChallengeListsAndPicksASpaceThenLogsOut() {
        // A second account that needs TOTP code "123456" and is given the same spaces as the first
        // account.
        val guarded = gateway.addAccount("bob@example.org", "pw", totp = "123456").apply { spaces += account.spaces }
        openAndLogIn(guarded.email, "pw")
        waitForText("Code TOTP")
        compose.onNodeWithText("Code TOTP").performTextInput("123456")
        click("Valider le code")
        // Both spaces are listed once the code is accepted.
        waitForText("2 espace(s) Ajax")
        compose.onNodeWithText("Connecte ${guarded.userId}").assertExists()
        click("Boutique")
        assertEquals("space-shop", AjaxSecureStorage(app).selectedSpaceId)
        // The session token kept in storage is the key of the gateway's session for this account,
        // so the app stored the token that the gateway issued.
        assertEquals(guarded, gateway.sessions[AjaxSecureStorage(app).loadSession()!!.sessionTokenHex])
        // A space added on the gateway side shows up only after the refresh button is pressed.
        guarded.spaces += AjaxGatewayStandIn.Space("space-depot", "Dépôt", "hub-3")
        compose.onNodeWithContentDescription("Rafraichir les espaces").performClick()
        waitForText("Dépôt")

        click("Oublier cette session de test")
        waitForText("Deconnecte")
        // Forgetting the session removes it from storage and empties the space list.
        assertNull(AjaxSecureStorage(app).loadSession())
        compose.onNodeWithText("Aucun espace charge").assertExists()
    }

    @Test
    fun wrongPasswordIsRefusedAndNoSessionIsKept() {
        openAndLogIn(account.email, "wrong")
        waitForText("Identifiants invalides")
        compose.onNodeWithText("Echec").assertExists()
        assertNull(AjaxSecureStorage(app).loadSession())
        // A refused login must leave no session on either side.
        assertTrue(gateway.sessions.isEmpty())
    }

    @Test
    fun threeSecondHoldThenConfirmSendsATestPanicWithThePosition() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        openAndLogIn(account.email, "s3cret")
        waitForText("2 espace(s) Ajax")
        // Permission is granted but no fix exists yet, so the screen reports no GPS.
        compose.onNodeWithText("GPS indisponible").assertExists()
        // A fix with 12 m accuracy, stamped with both the wall clock and elapsed realtime, becomes
        // "+/- 12 m" after the refresh.
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(true)
            simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.85; longitude = 2.35; accuracy = 12f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        click("Actualiser ma position")
        waitForText("GPS disponible +/- 12 m")
        click("Boutique")
        // The position switch is found through its sibling label. It starts off, and the
        // coordinates in the panic below come only after this click.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Envoyer latitude/longitude si disponible"))).performScrollTo().performClick()

        // A hold of one second is too short to open the confirmation; 3.2 s is past the
        // three-second hold.
        holdPanicButton(1_000)
        compose.onNodeWithText("Confirmer une panique Ajax").assertDoesNotExist()
        holdPanicButton(3_200)
        compose.onNodeWithText("Envoyer panique").performClick()
        waitForText("Avec GPS")
        // The gateway received one panic for the chosen space, with the simulated coordinates.
        assertEquals(AjaxGatewayStandIn.Panic(account.email, "space-shop", 48.85, 2.35), gateway.panics.single())
        assertEquals(AjaxPanicStatus.SUCCESS, AjaxSecureStorage(app).loadHistory().single().status)
    }

    @Test
    fun aRejectedPanicIsReportedAndKeptInTheHistory() {
        // The gateway refuses panics for every space of the account.
        account.spaces.forEach { it.panicAllowed = false }
        openAndLogIn(account.email, "s3cret")
        waitForText("2 espace(s) Ajax")
        holdPanicButton(3_200)
        compose.onNodeWithText("Envoyer panique").performClick()
        // No location permission is granted in this test, so the panic is sent without a position.
        waitForText("Sans GPS")
        compose.onNodeWithText("Permission refusee").assertExists()
        assertTrue(gateway.panics.isEmpty())
        // With no space picked, the history entry names space-home, the first of the account's
        // spaces.
        assertEquals("space-home", AjaxSecureStorage(app).loadHistory().single().spaceId)
    }

    @Test
    fun aWkf300PressSendsAnAjaxPanicOnlyWhenItsProfileAsksForIt() {
        val storage = AjaxSecureStorage(app)
        // Logs in without the UI. runBlocking waits for the suspending login, whose session is
        // then kept in the same storage the service reads.
        val session = runBlocking {
            val manager = AjaxSessionManager(storage)
            AjaxAuthRepository(AjaxGrpcClient(manager), manager).login(account.email, "s3cret")
        }
        assertTrue(session is AjaxLoginResult.Success)
        storage.selectedSpaceId = "space-home"
        SecureDeviceStore(app).externalButtonMode = "wkf300"
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // Eddystone UID beacons; a press changes the instance id after its prefix.
        val beacon = { instance: String ->
            val frame = hex("00C500717565636C696E6B00${instance}0000")
            val record = hex("0201060303AAFE") + byteArrayOf((frame.size + 3).toByte(), 0x16, 0xAA.toByte(), 0xFE.toByte()) + frame
            ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), ScanRecord.parseFromBytes(record), -70, 0L)
        }
        // Links the device parsed from the first instance id. The presses below use other ids with
        // the same prefix.
        val repository = Wkf300Repository(app).apply { associate(Wkf300EddystoneParser.parse(beacon("0A1B2C3D4E5F"))!!) }
        val services = mutableListOf<org.robolectric.android.controller.ServiceController<Wkf300BleForegroundService>>()
        fun press(instance: String, awaited: String) {
            // Delivers the beacon to the scan receiver the way a scan broadcast would. The
            // receiver must then start the beacon foreground service.
            Wkf300ScanReceiver().onReceive(app, android.content.Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(beacon(instance))))
            // Drains the started-service queue and takes the last intent aimed at the beacon
            // service, then runs that service under Robolectric.
            val started = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == Wkf300BleForegroundService::class.java.name }
            val service = Robolectric.buildService(Wkf300BleForegroundService::class.java, started).create()
            service.startCommand(0, 1)
            // Each press is known to be handled once its own history title appears exactly once.
            compose.waitUntil(10_000) { readAppHistory(SecureDeviceStore(app)).count { it.title == awaited } == 1 }
            services += service
        }
        // With the profile's Ajax panic off, a press raises the SOS alone
        press("0A1B2C3D4E60", "Appui WKF300")
        // Waits two seconds for a panic that must not come; runCatching swallows the timeout so
        // the assertion below can check that none came.
        runCatching { compose.waitUntil(2_000) { gateway.panics.isNotEmpty() } }
        assertTrue(gateway.panics.isEmpty())
        // Zeroes the profile's last event time, so the second press, only moments after the first,
        // is handled as a new event.
        repository.saveProfile(repository.profiles().single().copy(lastEventAt = 0L))
        repository.ajaxPanicEnabled = true
        press("0A1B2C3D4E61", "Panic Ajax WKF300")
        services.forEach { it.destroy() }
        // No location was granted, so the panic carries no coordinates; the history records the
        // beacon as its source.
        assertEquals(AjaxGatewayStandIn.Panic(account.email, "space-home", null, null), gateway.panics.single())
        assertEquals("Succes", readAppHistory(SecureDeviceStore(app)).first { it.title == "Panic Ajax WKF300" }.detail)
        assertEquals("wkf300", storage.loadHistory().single().source)
    }

    /**
     * Turns each two hex characters into one byte, so "0A" gives 10.
     */
    private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
