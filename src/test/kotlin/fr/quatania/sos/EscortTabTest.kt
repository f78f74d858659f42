package fr.quatania.sos

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import fr.quatania.sos.host.CentreStandIn
import fr.quatania.sos.location.CriticalLocationManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * Every test runs on a phone-sized screen; enterCode and the vigilance test press the pad's
 * Valider without scrolling to it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EscortTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val centre = CentreStandIn()
    /**
     * A getter, because the rule's activity exists only once the test runs.
     */
    private val app get() = compose.activity.application
    private var service: ServiceController<SosForegroundService>? = null
    private val escort get() = centre.escorts.values.single()

    @Before
    fun setUp() {
        // Clears CriticalLocationManager's private static instance field, so a value left by an
        // earlier test in the same process is not seen here.
        CriticalLocationManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        compose.onNodeWithText("Plus tard").performClick()
        compose.activity.store.apiBaseUrl = centre.baseUrl
        compose.onNodeWithText("Paramètres").performClick()
        compose.onNodeWithText("Mes informations").performClick()
        compose.onNodeWithText("Code d'activation").performTextInput(centre.mintActivationCode())
        compose.onNodeWithText("Activer").performClick()
        // The Escorte tab is opened only once the store says the phone is activated.
        waitFor { compose.activity.store.isActivated }
        compose.onNodeWithText("Escorte").performClick()
    }

    @After
    fun tearDown() {
        service?.destroy()
        centre.close()
    }

    private fun simulateLocation(latitude: Double, longitude: Double) {
        // A GPS fix with 8 m accuracy, stamped with the current wall and elapsed clocks.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 8f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** Hands the intents the app sent to the service on to one running service. */
    private fun runService(): List<String> = generateSequence { shadowOf(app).nextStartedService }.toList().map { intent ->
        val running = service
        // The first intent builds the service and runs onCreate, then onStartCommand with start id
        // 1; each later intent reaches that same service with start id 2.
        if (running == null) {
            service = Robolectric.buildService(SosForegroundService::class.java, intent).create().startCommand(0, 1)
        } else {
            running.withIntent(intent).startCommand(0, 2)
        }
        // The actions come back in the order sent; an intent without one gives an empty entry.
        intent.action.orEmpty()
    }

    private fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
        // The deadline is measured in real time, 20 s by default; on timeout the semantics tree,
        // down to depth 100, is printed in the failure.
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out " + compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(maxDepth = 100) }
            // Each round moves the main looper and the Compose clock by the same 200 ms, then
            // sleeps 20 ms of real time so background threads can answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.mainClock.advanceTimeBy(200)
            Thread.sleep(20)
        }
    }

    private fun waitForText(text: String) = waitFor {
        // Substring match, so a suggestion or status is found inside a longer text.
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun pickSuggestion(query: String, label: String) {
        // The suggestion shows up only after the typed query is answered, hence the wait before
        // clicking its full label.
        compose.onNodeWithText("Adresse de destination").performTextInput(query)
        waitForText(label)
        compose.onNodeWithText(label).performClick()
    }

    private fun activate() {
        // The fix is simulated before pressing, so the escort's start point is this position, as
        // the first test checks with start_lat 43.9416.
        simulateLocation(43.9416, 4.8055)
        compose.onNodeWithText("ACTIVER MON RETOUR SECURISE").performScrollTo().performClick()
        waitFor { centre.escorts.isNotEmpty() && compose.activity.activeEscortId != null }
    }

    private fun enterCode(code: String) {
        compose.onNodeWithText("TERMINER L’ESCORTE").performScrollTo().performClick()
        // Each digit is pressed by its label on the pad: "246813" presses 2, 4, 6, 8, 1 and 3.
        code.forEach { compose.onNodeWithText(it.toString()).performClick() }
        compose.onNodeWithText("Valider").performClick()
    }

    @Test
    fun escortToASearchedAddressStartsAtTheCentreThenTheServiceBeatsForIt() {
        pickSuggestion("palais papes", "Palais des Papes, Place du Palais, 84000 Avignon")
        activate()
        // Only the first part of the picked suggestion is sent as the label; the start coordinates
        // come from the simulated fix.
        assertEquals("Palais des Papes", escort.json.getString("destination_label"))
        assertEquals(43.9507, escort.json.getDouble("destination_lat"), 1e-6)
        assertEquals(43.9416, escort.json.getDouble("start_lat"), 1e-6)
        // The service starts only when runService hands it ACTION_START_ESCORT; the heartbeats
        // awaited next come from it.
        assertTrue(SosForegroundService.ACTION_START_ESCORT in runService())
        waitFor { escort.heartbeats.isNotEmpty() }
        waitForText("ESCORTE EN COURS")
        assertTrue(readAppHistory(compose.activity.store).any { it.title == "Escorte démarrée" })
        // The Home tab's escort card leads back to it.
        compose.onNodeWithText("Aide").performClick()
        compose.onNodeWithText("Voir l'escorte").performScrollTo().performClick()
        compose.onNodeWithText("ESCORTE EN COURS").assertIsDisplayed()
    }

    @Test
    fun escortToAPointTappedOnTheMap() {
        compose.onNodeWithText("Choisir sur la carte").performClick()
        compose.waitForIdle()
        val map = views(compose.activity.window.decorView).filterIsInstance<MapView>().single()
        // A single up event at the view's centre; the overlay's onSingleTapConfirmed is called
        // directly, so no gesture detection takes place.
        val tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.width / 2f, map.height / 2f, 0)
        map.overlays.filterIsInstance<MapEventsOverlay>().single().onSingleTapConfirmed(tap, map)
        compose.onNodeWithText("Fermer la carte").performClick()
        compose.onNodeWithText("Modifier sur la carte").assertExists()
        activate()
        // The same view's projection turns its centre pixel back into the tapped point; the
        // escort's destination must match it within 1e-4.
        val centreOfMap = map.projection.fromPixels(map.width / 2, map.height / 2)
        assertEquals(centreOfMap.latitude, escort.json.getDouble("destination_lat"), 1e-4)
        // With no suggestion picked, the label sent is Destination.
        assertEquals("Destination", escort.json.getString("destination_label"))
    }

    @Test
    fun favouritesAreSavedPinnedEditedAndDeletedAfterConfirmation() {
        pickSuggestion("gare avignon", "Gare d'Avignon Centre, 84000 Avignon")
        compose.onNodeWithText("SAUVEGARDER COMME ADRESSE FAVORITE").performScrollTo().performClick()
        waitForText("Destinations favorites")
        // Re-reads and parses the stored favourites on each call, so every check sees the current
        // store.
        val stored = { parseEscortFavorites(compose.activity.store.escortFavoriteAddresses) }
        assertEquals("Gare d'Avignon Centre", stored().single().label)

        compose.onNodeWithContentDescription("Épingler Gare d'Avignon Centre").performScrollTo().performClick()
        waitFor { stored().single().pinned }
        compose.onNodeWithContentDescription("Modifier Gare d'Avignon Centre").performScrollTo().performClick()
        compose.onNodeWithText("Nom de la destination (facultatif)").performTextReplacement("Maison")
        compose.onNodeWithText("ENREGISTRER LA MODIFICATION").performScrollTo().performClick()
        waitFor { stored().single().label == "Maison" }
        assertTrue(stored().single().pinned)

        compose.onNodeWithContentDescription("Supprimer Maison").performScrollTo().performClick()
        // Cancelling the confirmation leaves the favourite in place; only Supprimer in the dialog
        // removes it.
        compose.onNodeWithText("Annuler").performClick()
        assertEquals(1, stored().size)
        compose.onNodeWithContentDescription("Supprimer Maison").performScrollTo().performClick()
        compose.onNodeWithText("Supprimer").performClick()
        waitFor { stored().isEmpty() }
    }

    @Test
    fun aFavouriteStartsTheEscortInOneTap() {
        // An earlier escort's summary is still shown when the next escort starts.
        compose.runOnUiThread { MobileInteractionBus.publishEscortCompleted(EscortCompletionSummary("HOME", "Gare", "", 600, 900, 0L)) }
        // Saved straight through the activity, so the favourite is listed without going through
        // the form.
        compose.activity.saveEscortFavorite(EscortFavoriteAddress("f1", "Maison", "10 Rue de la République", 43.9466, 4.8060))
        simulateLocation(43.9416, 4.8055)
        compose.onNodeWithText("Maison").performScrollTo().performClick()
        waitFor { centre.escorts.isNotEmpty() && compose.activity.activeEscortId != null }
        assertEquals("HOME", escort.json.getString("destination_type"))
        // Starting from a favourite sends HOME with a ten-minute safety margin, where the
        // vigilance test expects 0.
        assertEquals(10, escort.json.getInt("safety_margin_minutes"))
        // A screen made afresh still shows the running escort, not the earlier summary.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        // The recreated activity takes the running escort's id back from the store.
        assertEquals(compose.activity.store.activeEscortId, compose.activity.activeEscortId)
        assertEquals(null, compose.activity.escortCompletionSummary)
    }

    @Test
    fun vigilanceRunsForTheChosenMinutesAndEndsWithTheCode() {
        compose.onNodeWithText("Vigilance").performClick()
        simulateLocation(43.9416, 4.8055)
        compose.onNodeWithText("Vigilance 60 min").performClick()
        waitFor { centre.escorts.isNotEmpty() }
        assertEquals("VIGILANCE", escort.json.getString("destination_type"))
        // Vigilance 60 min sends 60 as the estimated duration and no safety margin.
        assertEquals(60, escort.json.getInt("estimated_duration_minutes"))
        assertEquals(0, escort.json.getInt("safety_margin_minutes"))
        waitForText("VIGILANCE ACTIVE")
        // The vigilance ends as an escort does, with the security code
        compose.onNodeWithText("JE SUIS EN SÉCURITÉ").performScrollTo().performClick()
        // The code is read from the store, whatever it holds, rather than set first.
        compose.activity.store.escortSecurityCode.forEach { compose.onNodeWithText(it.toString()).performClick() }
        compose.onNodeWithText("Valider").performClick()
        waitFor { centre.events.getValue(escort.eventId).status == "SAFE_RETURN" }
    }

    @Test
    fun theMapFollowsTheRouteIn3dRecentredAndFullScreen() {
        centre.safeZones["zone-1"] = JSONObject().put("id", "zone-1").put("label", "Maison").put("lat", 43.9466).put("lng", 4.806).put("radius_meters", 200)
        pickSuggestion("10 rue", "10 Rue de la République, 84000 Avignon")
        activate()
        waitFor { compose.onAllNodes(hasText("Chargement de l’itinéraire", substring = true)).fetchSemanticsNodes().isEmpty() }
        // The centre's route ends at the destination and its safe zone is drawn.
        var style: Style? = null
        var map: org.maplibre.android.maps.MapLibreMap? = null
        val mapView = views(compose.activity.window.decorView).filterIsInstance<org.maplibre.android.maps.MapView>().single()
        // The map and its style are captured once the map is ready; the wait below then polls the
        // style's safe-zone source until its GeoJSON mentions the zone's label.
        mapView.getMapAsync { map = it; style = it.style }
        waitFor { style?.getSourceAs<GeoJsonSource>("escort-safe")?.geoJson?.contains("Maison") == true }
        val route = JSONObject(style!!.getSourceAs<GeoJsonSource>("escort-route")!!.geoJson).getJSONObject("geometry").getJSONArray("coordinates")
        // GeoJSON puts longitude first, so index 0 of the route's last point is compared with the
        // destination longitude 4.8060.
        assertEquals(4.8060, route.getJSONArray(route.length() - 1).getDouble(0), 1e-5)
        compose.onNodeWithContentDescription("Passer en vue 3D").performClick()
        compose.onNodeWithContentDescription("Passer en vue 2D").assertExists()
        compose.onNodeWithContentDescription("Recentrer sur ma position").performClick()
        // The screen takes fixes once it resumes with the location granted.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // One second in all: five rounds of 200 ms on both the main looper and the Compose clock.
        val settle = { repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); compose.mainClock.advanceTimeBy(200) } }
        settle()
        // After the recentre, a pan stays through the next fix, until recentre is tapped again.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f).forEach { (action, dy) ->
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, mapView.width / 2f, mapView.height / 2f + dy, 0))
        }
        val panned = map!!.cameraPosition.target!!
        // The screen takes a fix every ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        simulateLocation(43.9420, 4.8057)
        waitFor { compose.activity.currentLatitude == 43.9420 }
        settle()
        // The camera is still where the pan left it after the fix at 43.9420 reached the activity.
        assertEquals(panned, map!!.cameraPosition.target)
        compose.onNodeWithContentDescription("Recentrer sur ma position").performClick()
        // Recentring moves the camera target to the new fix's latitude.
        waitFor { map!!.cameraPosition.target?.latitude == 43.9420 }
        compose.onNodeWithContentDescription("Agrandir la carte").performClick()
        waitFor { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Réduire la carte")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Réduire la carte").performClick()
        compose.onNodeWithContentDescription("Agrandir la carte").assertExists()
    }

    @Test
    fun helpIsAskedFromTheMapAsAnSosAtTheCentre() {
        pickSuggestion("palais papes", "Palais des Papes, Place du Palais, 84000 Avignon")
        activate()
        // Hands the escort start to the service before help is asked.
        runService()
        compose.onNodeWithText("BESOIN D’AIDE").performScrollTo().performClick()
        waitFor { centre.events.values.any { it.type == "SOS" } }
        val actions = mutableListOf<String>()
        // runService drains the recorded intents on every call, so the actions are gathered across
        // rounds; checking only the last call could miss an ACTION_START_SOS sent earlier.
        waitFor { actions += runService(); SosForegroundService.ACTION_START_SOS in actions }
    }

    @Test
    fun theSecurityCodeEndsTheEscortAndItsSummaryIsDismissed() {
        pickSuggestion("palais papes", "Palais des Papes, Place du Palais, 84000 Avignon")
        activate()
        runService()
        // The settings accept codes of up to eight digits.
        compose.activity.store.escortSecurityCode = "246813"
        enterCode("246813")
        waitFor { centre.events.getValue(escort.eventId).status == "SAFE_RETURN" }
        waitFor { SosForegroundService.ACTION_STOP_ESCORT in runService() }
        // As the system does, the service is destroyed once it stops itself; its final heartbeat has
        // brought the summary by then.
        waitFor { shadowOf(service!!.get()).isStoppedBySelf }
        service!!.destroy()
        // Cleared, as the service is gone, so tearDown skips it.
        service = null
        waitForText("Escorte terminée")
        compose.onNodeWithText("Fermer").performScrollTo().performClick()
        waitFor { compose.activity.escortCompletionSummary == null }
        // Closing the summary clears it from both the activity and the store, and the start button
        // is back.
        assertEquals("", compose.activity.store.escortCompletionSummaryJson)
        compose.onNodeWithText("ACTIVER MON RETOUR SECURISE").assertExists()
    }

    @Test
    fun theDuressCodeEndsTheEscortWithASilentAlarm() {
        pickSuggestion("palais papes", "Palais des Papes, Place du Palais, 84000 Avignon")
        activate()
        compose.activity.store.escortDuressCode = "13572468"
        enterCode("13572468")
        // The duress code ends the event as SILENT_ALARM while the service still receives the stop
        // action.
        waitFor { centre.events.getValue(escort.eventId).status == "SILENT_ALARM" }
        val actions = mutableListOf<String>()
        waitFor { actions += runService(); SosForegroundService.ACTION_STOP_ESCORT in actions }
    }

    @Test
    fun aWrongCodeIsRefusedAndTheEscortGoesOn() {
        pickSuggestion("palais papes", "Palais des Papes, Place du Palais, 84000 Avignon")
        activate()
        // 1111 is refused; the escort stays ACTIVE and no stop action reaches the service.
        enterCode("1111")
        compose.onNodeWithText("Code incorrect. Reessayez.").assertExists()
        assertEquals("ACTIVE", escort.json.getString("status"))
        assertTrue(SosForegroundService.ACTION_STOP_ESCORT !in runService())
    }

    @Test
    fun theCentresCheckInIsAnsweredInTheApp() {
        pickSuggestion("palais papes", "Palais des Papes, Place du Palais, 84000 Avignon")
        activate()
        runService()
        // Retried until pushEscortUpdate returns more than zero, before the check-in request is
        // made and pushed.
        waitFor { centre.operator.pushEscortUpdate(escort.id) > 0 }
        centre.operator.requestCheckIn(escort.id)
        centre.operator.pushEscortUpdate(escort.id)
        waitForText("Tout va bien ?")
        compose.onNodeWithText("TOUT VA BIEN").performClick()
        assertTrue(SosForegroundService.ACTION_ESCORT_CHECK_IN_OK in runService())
        waitFor { !escort.json.optBoolean("check_in_required") }
        assertEquals("ESCORT_ACTIVE", centre.events.getValue(escort.eventId).status)
    }
}
