/*
 * Drives the help tab of MainActivity through the Compose test rule against a CentreStandIn
 * server, whose operator opens, closes, purges and questions the events the app raises.
 * startActivated gets through activation in the settings and back to the tab, holdSos presses the
 * SOS button for a span of the Compose clock, and fixAt feeds a GPS fix. Service intents are only
 * recorded by Robolectric, and pumpService replays them into one SosForegroundService controller;
 * this is how live sessions, socket messages and stop actions come about. waitFor polls the main
 * looper while the IO threads answer.
 */
package fr.quatania.sos

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import fr.quatania.sos.host.CentreStandIn
import fr.quatania.sos.orb.OrbHost
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HomeTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val centre = CentreStandIn()
    private val app get() = compose.activity.application
    private var service: ServiceController<SosForegroundService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        centre.close()
    }

    /** Runs the main looper, a simulated 200 ms at a time, while the IO threads answer. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // A 20 s deadline in real time; on timeout the message lists the start of every node's
        // text, since hasText with an empty substring matches any node carrying text.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) {
                "timed out waiting for $what: " + compose.onAllNodes(androidx.compose.ui.test.hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().map { it.config.toString().substringAfter("Text : ").take(60) }
            }
            // Only the main looper moves, 200 ms of simulated time per round; the Compose clock is
            // left as it is.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
    }

    private fun shown(text: String) =
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Clicks an item of the help tab, scrolled into view first. */
    private fun tap(text: String) {
        // A snackbar (no GPS fix) would cover the bottom of the tab.
        compose.runOnIdle { compose.activity.snackbarHostState.currentSnackbarData?.dismiss() }
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Activates the phone against the centre, then shows the help tab. */
    private fun startActivated() {
        click("Plus tard")
        click("Paramètres")
        click("Mes informations")
        compose.onNodeWithText("Code d'activation").performTextInput(centre.payloadFor(centre.mintActivationCode()))
        click("Activer")
        // Activation counts as done once the settings show Se déconnecter.
        waitFor("activation") { shown("Se déconnecter") }
        click("Aide")
    }

    /** Hands the intents the activity sent to the service (Robolectric records them without starting it). */
    private fun pumpService(): List<Intent> {
        val sent = generateSequence { shadowOf(app).nextStartedService }.toList()
        sent.forEach { intent ->
            service = service?.apply { withIntent(intent).startCommand(0, 2) }
                ?: Robolectric.buildService(SosForegroundService::class.java, intent).create().startCommand(0, 1)
        }
        return sent
    }

    private fun typeCode(code: String) = code.forEach { click(it.toString()) }

    private fun holdSos(millis: Long) {
        val button = compose.onNodeWithContentDescription("Bouton SOS").performScrollTo()
        // The press lasts exactly millis on the Compose clock, between the down at the button's
        // centre and the up.
        button.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(millis)
        button.performTouchInput { up() }
    }

    private fun fixAt(latitude: Double, longitude: Double, accuracy: Float) {
        // Grants location, turns location and GPS on, simulates the fix, then pauses and resumes
        // the activity so it resumes with all of that in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
    }

    private fun requestHelp(): String {
        tap("Demander de l'aide")
        waitFor("help request") { centre.events.values.any { it.type == "HELP_REQUEST" } }
        // single throws unless exactly one help request exists, so a duplicate request fails the
        // test.
        return centre.events.values.single { it.type == "HELP_REQUEST" }.id
    }

    private fun goLive(eventId: String) {
        waitFor("live start sent") { pumpService().any { it.action == SosForegroundService.ACTION_START_LIVE && it.getStringExtra("event_id") == eventId } }
        waitFor("live-started") { centre.socketMessages.any { it.optString("type") == "live-started" } }
    }

    @Test
    fun holdingTheSosButtonRaisesAnSosAShortPressDoesNot() {
        startActivated()
        compose.onNodeWithContentDescription("Bouton SOS").performScrollTo().performClick()
        compose.mainClock.advanceTimeBy(3_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The activity notes an SOS at once, before its request reaches the centre
        assertTrue(centre.events.isEmpty() && compose.activity.sessionStatus == null)

        // A 2 500 ms hold raises the SOS; the service is then started for that event, the store
        // keeps its id and the status text appears.
        holdSos(2_500)
        waitFor("SOS on the centre") { centre.events.values.any { it.type == "SOS" } }
        val sos = centre.events.values.single()
        waitFor("service SOS") {
            pumpService().any { it.action == SosForegroundService.ACTION_START_SOS && it.getStringExtra("event_id") == sos.id }
        }
        assertEquals(sos.id, compose.activity.store.activeEventId)
        waitFor("status") { shown("SOS transmis au centre") }
    }

    @Test
    fun helpRequestIsRetriedWhileTheCentreIsDownThenReachesItAndTheOperatorOpensIt() {
        startActivated()
        centre.up = false
        tap("Demander de l'aide")
        waitFor("retry shown") { shown("Connexion au centre en cours") }
        tap("Réessayer maintenant")
        // Pressing retry sets helpConnectionRetrying, which is cleared again once the operator
        // opens the request.
        assertTrue(compose.activity.helpConnectionRetrying)
        // The request keeps retrying on its own until the centre is back
        centre.up = true
        waitFor("help request") { compose.activity.store.helpRequestEventId != null }
        val eventId = centre.events.keys.single()
        assertEquals(eventId, compose.activity.store.helpRequestEventId)
        assertTrue(readAppHistory(compose.activity.store).any { it.type == "HELP" })

        centre.operator.open(eventId)
        waitFor("centre connected") { shown("Le centre a pris en charge votre demande") }
        assertEquals(HelpFlowState.CENTER_CONNECTED, compose.activity.store.helpFlowState)
        assertTrue(!compose.activity.helpConnectionRetrying)

        // The operator closes the request: the app follows it back to normal.
        centre.operator.close(eventId)
        waitFor("closed") { shown("Demande d'aide clôturée") }
        // Closing brings both back: the flow state to NORMAL and the stored event id to null.
        assertEquals(HelpFlowState.NORMAL to null, compose.activity.store.helpFlowState to compose.activity.store.helpRequestEventId)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's height: the pad's "Valider" lies below Robolectric's default screen
    fun helpRequestIsCancelledOnlyWithTheSecurityCode() {
        startActivated()
        val eventId = requestHelp()
        tap("Annuler la demande")
        waitFor("pad") { shown("Saisissez votre code") }
        val typeOnPad = { code: String ->
            code.forEach { click(it.toString()) }
            click("Valider")
        }
        typeOnPad("1111")
        waitFor("refused") { shown("Code incorrect") }
        assertEquals("AIDE_DEMANDEE", centre.events.getValue(eventId).status)
        // One Gommer per digit of the refused 1111, before the real code is typed.
        repeat(4) { click("Gommer") }
        // The settings accept codes of up to eight digits.
        compose.activity.store.escortSecurityCode = "246813"
        typeOnPad("246813")
        waitFor("cancelled on the centre") { centre.events.getValue(eventId).status == "CANCELLED" }
        assertEquals(HelpFlowState.NORMAL, compose.activity.store.helpFlowState)
        // Cancelling sends ACTION_STOP_LIVE to the service and brings back the help button.
        assertTrue(pumpService().any { it.action == SosForegroundService.ACTION_STOP_LIVE })
        compose.onNodeWithText("Demander de l'aide").assertExists()
    }

    @Test
    fun aBluetoothButtonPressBringsItsPromptOverTheLockScreenUntilAnswered() {
        // No activation is needed: the prompt comes from the bus alone.
        click("Plus tard")
        compose.runOnIdle { MobileInteractionBus.publishBluButton(BluButtonUpdate(System.currentTimeMillis(), 80, "Appui simple", "SOS")) }
        waitFor("prompt") { shown("Bouton Bluetooth activé") }
        // While the prompt shows, the activity asks to be shown over the lock screen and to turn
        // the screen on; answering drops the lock-screen flag and resets the prompt request to 0.
        assertTrue(shadowOf(compose.activity).showWhenLocked && shadowOf(compose.activity).turnScreenOn)
        tap("Tout va bien")
        waitFor("answered") { !shown("Bouton Bluetooth activé") }
        assertTrue(!shadowOf(compose.activity).showWhenLocked && compose.activity.bluSafetyPromptRequest == 0L)
        // The bus hands its last update to each new listener: a presence-only one keeps the next tests' screens free.
        MobileInteractionBus.publishBluButton(BluButtonUpdate(System.currentTimeMillis(), 80, ""))
    }

    @Test
    fun purgedSosIsConfirmedWithTheDuressCodeWhichTellsTheCentre() {
        startActivated()
        fixAt(43.9493, 4.8055, 8f)
        holdSos(2_500)
        waitFor("SOS") { centre.events.isNotEmpty() }
        val eventId = centre.events.keys.single()
        waitFor("position sent") { centre.events.getValue(eventId).gps.isNotEmpty() }

        centre.operator.purge(eventId)
        waitFor("purge seen") { shown("Confirmez votre sécurité") }
        assertEquals("SOS", compose.activity.store.pendingSafetyConfirmationType)
        tap("Je suis en sécurité")
        // A wrong code is refused first; the duress code from the store is typed after it.
        typeCode("1234")
        click("Valider")
        waitFor("refusal") { shown("Code incorrect") }
        typeCode(compose.activity.store.escortDuressCode)
        click("Valider")
        waitFor("centre told") { centre.events.getValue(eventId).statusUpdates.isNotEmpty() }
        // The duress code reports DURESS to the centre as its single status update, clears the
        // pending confirmation and the active event, and still shows the safety as confirmed.
        assertEquals("DURESS", centre.events.getValue(eventId).statusUpdates.single().getString("status"))
        assertEquals(null, compose.activity.store.pendingSafetyConfirmationType)
        assertEquals(null, compose.activity.store.activeEventId)
        waitFor("confirmed on screen") { shown("Sécurité confirmée") }
    }

    @Test
    fun operatorAsksWhetherTheUserCanSpeakAndGetsTheAnswer() {
        startActivated()
        val eventId = requestHelp()
        goLive(eventId)
        // The question carries the id q1; answering Je peux parler sends YES back once the service
        // is pumped, and clears the pending request.
        centre.operator.askCanSpeak(eventId, "q1")
        waitFor("question") { shown("Pouvez-vous parler ?") }
        click("Je peux parler")
        pumpService()
        waitFor("answer") { centre.socketMessages.any { it.optString("type") == "can-speak-response" && it.optString("answer") == "YES" } }
        assertEquals(null, compose.activity.pendingSpeakRequest)
    }

    @Test
    fun chatOpenedFromHomeCarriesMessagesBothWays() {
        startActivated()
        val eventId = requestHelp()
        goLive(eventId)
        tap("Discussion avec le centre")
        compose.onNodeWithText("Message").performTextInput("Je suis au parc")
        click("Envoyer")
        pumpService()
        waitFor("message out") { centre.socketMessages.any { it.optString("type") == "chat-message" && it.optString("text") == "Je suis au parc" } }
        centre.operator.say(eventId, "Nous arrivons")
        waitFor("message in") { shown("Nous arrivons") }
    }

    @Test
    fun notificationsAreReadThenArchived() {
        startActivated()
        val id = centre.operator.notify("Maintenance", "Coupure prévue ce soir")
        // After the operator posts, the activity is paused and resumed, then the test waits until
        // its notification list is no longer empty.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("notification fetched") { compose.activity.clientNotifications.isNotEmpty() }
        compose.onNodeWithContentDescription("Notifications").performClick()
        click("Marquer comme lue")
        waitFor("read") { !centre.notifications.getValue(id).isNull("read_at") }
        click("Archiver")
        waitFor("archived") { centre.notifications.getValue(id).optBoolean("archived") && shown("Aucune notification") }
    }

    @Test
    fun protectionLevelFollowsBatteryGpsNetworkAndCentre() {
        startActivated()
        // Going by the asserted values: 53 % at first, a full battery adds 18 points (71 %), a GPS
        // fix adds 29 more (100 %), and losing the network and the centre removes 53 (47 %).
        waitFor("network and centre") { shown("Niveau de protection : 53 %") }
        // A sticky ACTION_BATTERY_CHANGED with level 100 out of scale 100, that is, a full
        // battery.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100))
        waitFor("battery") { shown("Niveau de protection : 71 %") }
        fixAt(43.9493, 4.8055, 8f)
        waitFor("GPS") { shown("Niveau de protection : 100 %") }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Every registered network callback is told that the active network is lost.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        waitFor("network and centre lost") { shown("Niveau de protection : 47 %") }
        // The orb and the score's details follow the same level
        assertEquals("Niveau de protection 47 %", views(compose.activity.window.decorView).filterIsInstance<OrbHost>().single().contentDescription)
        tap("Détails")
        // Each of the four score fractions must appear somewhere on screen.
        assertTrue(listOf("15/15", "25/25", "0/20", "0/25").all(::shown))
    }
}
