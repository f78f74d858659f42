package fr.quatania.sos.network

import fr.quatania.sos.ActivationPayload
import fr.quatania.sos.host.CentreStandIn
import fr.quatania.sos.network.activate as activateDevice
import fr.quatania.sos.network.fetchEscortNavigation as fetchEscortMapContext
import fr.quatania.sos.sia.MobileSiaSendResult
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SosApiTest {
    private val centre = CentreStandIn()
    private val api = SosApi(centre.baseUrl)
    /**
     * The activation runs in the initializer, so its code is already spent before any test runs.
     * token reads the device again on each access.
     */
    private val device: ActivationResult = runBlocking {
        val payload = ActivationPayload.parse(centre.payloadFor(centre.mintActivationCode()))!!
        SosApi(payload.apiBaseUrl).activateDevice(payload.activationCode, "Pixel")
    }
    private val token get() = device.token

    @After
    fun close() = centre.close()

    /**
     * A failure matches when the message occurs anywhere in the exception's toString. The fail
     * call throws an AssertionError, which is not an Exception, so a block that does not throw
     * escapes the catch and fails the test.
     */
    private fun assertFails(message: String, block: suspend () -> Unit) = runBlocking {
        try {
            block()
            fail("no error")
        } catch (e: Exception) {
            assertTrue(e.toString(), e.toString().contains(message))
        }
    }

    @Test
    fun activationGivesADeviceAndTokenOnceAndRefusesAnUnknownCode() {
        assertEquals(device.deviceId, centre.devices.values.single().id)
        assertEquals(centre.devices.values.single().token, token)
        val code = centre.activationCodes.keys.single()
        // Reusing the spent code is refused with HTTP 400, the same as an unknown code.
        assertFails("HTTP 400") { api.activateDevice(code, "Pixel") }
        assertFails("HTTP 400") { api.activateDevice("NOPE", "Pixel") }
        assertNull(ActivationPayload.parse("NOPE"))
    }

    @Test
    fun sosIsRaisedAndItsStatusFollowsTheOperator() = runBlocking {
        val sos = api.triggerSosRequest(device.deviceId, 12f, "RELIABLE", 80, "wkf300", 43.95, 4.81, token)
        assertEquals("DECLENCHEE", sos.status)
        assertEquals("wkf300", centre.events.getValue(sos.eventId).body.getString("source"))
        // The operator opening the event is what moves the status to OPERATOR_OPENED with live
        // enabled.
        centre.operator.open(sos.eventId)
        val status = api.fetchEventStatus(token, sos.eventId)
        assertEquals("OPERATOR_OPENED" to true, status.status to status.liveEnabled)
    }

    @Test
    fun helpRequestIsFollowedAndCancelled() = runBlocking {
        val help = api.requestHelp(device.deviceId, null, 55, null, null, token)
        assertTrue(centre.events.getValue(help.eventId).body.isNull("latitude"))
        assertEquals("AIDE_DEMANDEE", api.fetchHelpRequestStatus(token, help.eventId).status)
        api.cancelHelpRequest(token, help.eventId)
        assertEquals("CANCELLED", api.fetchHelpRequestStatus(token, help.eventId).status)
    }

    @Test
    fun gpsIsRecordedAndAPurgedAlertIsReported() = runBlocking {
        val sos = api.triggerSosRequest(device.deviceId, null, "LOST", null, null, null, null, token)
        assertEquals("ok", api.sendGps(43.95, 4.81, 9f, 1.2f, "RELIABLE", 70, sos.eventId, token).status)
        centre.operator.purge(sos.eventId)
        assertEquals("ADMIN_PURGED", api.sendGps(43.951, 4.811, 9f, null, "RELIABLE", 70, sos.eventId, token).status)
        assertEquals(2, centre.events.getValue(sos.eventId).gps.size)
        assertEquals(PendingSafetyConfirmation(sos.eventId, "SOS"), api.fetchPendingSafetyConfirmation(token))
        // The pending safety confirmation is handed out once; the second fetch returns null.
        assertNull(api.fetchPendingSafetyConfirmation(token))
    }

    /**
     * The destination and start positions are fixed, and minutes is the only argument the tests
     * change.
     */
    private suspend fun startEscort(minutes: Int? = 12) = api.startEscortRequest(
        device.deviceId, "HOME", "Maison", "10 Rue de la République, 84000 Avignon", 43.9466, 4.8060,
        43.9416, 4.8055, 8f, "RELIABLE", 90, "WIFI", 21, minutes, 10, token,
    )

    private suspend fun heartbeat(escort: EscortResult) = api.sendEscortHeartbeat(
        8f, 1f, "RELIABLE", 90, "WIFI", 21, true, null, 43.943, 4.806, escort.escortSessionId, token, null,
    )

    @Test
    fun escortStartsBeatsAndCompletesWithTheSecurityOrTheDuressCode() = runBlocking {
        val escort = startEscort()
        assertEquals("ACTIVE", escort.status)
        // remainingSeconds counts down between calls, so it is copied from the start result before
        // the rest of the session is compared.
        assertEquals(escort, api.fetchActiveEscort(token)?.copy(remainingSeconds = escort.remainingSeconds))
        val beat = heartbeat(escort)
        assertEquals("ACTIVE", beat.sessionStatus)
        // The ceiling is 22 minutes, the sum of the 12 and the 10 given to startEscort.
        assertTrue(beat.remainingSeconds in 1..(22 * 60))
        val done = api.completeEscort(false, "", escort.escortSessionId, token)
        // With the first argument false, the session closes as a safe return with no silent panic.
        // Set to true below, it flags a silent panic and the event turns SILENT_ALARM.
        assertEquals(Triple("SAFE_RETURN", "CLOSED", false), Triple(done.status, done.sessionStatus, done.silentPanic))
        assertNull(api.fetchActiveEscort(token))

        val second = startEscort()
        val duress = api.completeEscort(true, "", second.escortSessionId, token)
        assertTrue(duress.silentPanic)
        assertEquals("SILENT_ALARM", centre.events.getValue(second.eventId).status)
    }

    @Test
    fun escortPastItsDeadlineTimesOutOnce() = runBlocking {
        val escort = startEscort(minutes = 0)
        centre.escorts.getValue(escort.escortSessionId).apply { json.put("safety_deadline_at", "") }
        // The session is replaced by one whose deadline instant is a second in the past, so the
        // next heartbeat sees it as overdue.
        val late = CentreStandIn.Escort(centre.escorts.getValue(escort.escortSessionId).json, java.time.Instant.now().minusSeconds(1))
        centre.escorts[escort.escortSessionId] = late
        assertEquals(listOf("ESCORT_TIMEOUT"), heartbeat(escort).events)
        // A second heartbeat reports nothing, so the timeout is announced once.
        assertEquals(emptyList<String>(), heartbeat(escort).events)
    }

    @Test
    fun checkInIsRequestedAndAnswered() = runBlocking {
        val escort = startEscort()
        centre.operator.requestCheckIn(escort.escortSessionId)
        assertTrue(heartbeat(escort).checkInRequired)
        val ok = api.respondEscortCheckIn(false, escort.escortSessionId, token)
        assertFalse(ok.checkInRequired)
        assertTrue(ok.checkInRespondedAt != null)
        centre.operator.requestCheckIn(escort.escortSessionId)
        // Answering true asks for help: the reply carries CHECK_IN_HELP and the centre event moves
        // to HELP_REQUESTED.
        val help = api.respondEscortCheckIn(true, escort.escortSessionId, token)
        assertEquals(listOf("CHECK_IN_HELP"), help.events)
        assertEquals("HELP_REQUESTED", centre.events.getValue(escort.eventId).status)
    }

    @Test
    fun navigationContextCarriesTheRouteAndTheSafeZones() = runBlocking {
        api.saveSafeZone("HOME", "Maison", "10 Rue de la République", 43.9466, 4.806, 150, null, token)
        val escort = startEscort()
        // The route has two points and ends at the escort destination; the saved zone appears by
        // its label.
        val navigation = api.fetchEscortMapContext(escort.eventId, token)
        assertEquals(2, navigation.route.size)
        assertEquals(43.9466, navigation.route.last().lat, 1e-6)
        assertEquals(listOf("Maison"), navigation.zones.map { it.label })
    }

    @Test
    fun safeZonesAreCreatedListedUpdatedAndDeleted() = runBlocking {
        val home = api.saveSafeZone("HOME", "Maison", "10 Rue de la République", 43.9466, 4.806, 150, null, token)
        val work = api.saveSafeZone("WORK", "Bureau", "Gare", 43.9416, 4.8055, 100, null, token)
        // Zones come back in creation order, and the coordinates passed here still return both.
        assertEquals(listOf(home, work), api.fetchSafeZones(43.94, 4.80, token))
        // Passing an existing id updates that zone in place, and an unknown id gives HTTP 404.
        val moved = api.saveSafeZone("HOME", "Maison", "Palais", 43.9507, 4.8075, 200, home.id, token)
        assertEquals(home.id to 200, moved.id to moved.radiusMeters)
        api.deleteSafeZone(token, work.id)
        assertEquals(listOf(moved), api.fetchSafeZones(null, null, token))
        assertFails("HTTP 404") { api.saveSafeZone("HOME", "x", "y", 0.0, 0.0, 100, "zone-unknown", token) }
    }

    @Test
    fun contactsConfigTelemetryAndSiaLogReachTheCentre() = runBlocking {
        val contacts = JSONArray().put(JSONObject().put("name", "Alice").put("phone", "0600000000")).toString()
        api.updateEmergencyContactsRequest(device.deviceId, contacts, token)
        assertEquals(contacts, centre.devices.values.single().contacts)

        centre.mobileSia = JSONObject().put("enabled", true).put("account", "1234").put("primary_host", "127.0.0.1").put("primary_port", 9)
        centre.devices.values.single().appMode = "escort"
        val config = api.fetchDeviceConfig(token)
        assertEquals("escort" to "shelly", config.mobileAppMode to config.externalButtonMode)
        assertEquals("1234" to 9, config.mobileSia!!.account to config.mobileSia!!.primaryPort)

        val sos = api.triggerSosRequest(device.deviceId, null, null, null, null, null, null, token)
        // The SIA result is built by hand. Only its kind and status are checked in the event's SIA
        // log.
        val result = MobileSiaSendResult("ACK", 1, "\"ACK\"", null, "primary", "127.0.0.1", 9, "1234", "frame", false, emptyList())
        api.logMobileSiaAttempt(result, "SOS_FALLBACK", "Aucun ACK", sos.eventId, token)
        val logged = centre.events.getValue(sos.eventId).siaLog.single()
        assertEquals("SOS_FALLBACK" to "ACK", logged.getString("kind") to logged.getString("status"))
        api.sendStatusUpdate(token, sos.eventId, "WEBRTC_DIAGNOSTIC", "ICE failed")
        assertEquals("ICE failed", centre.events.getValue(sos.eventId).statusUpdates.single().getString("comment"))
        val ice = api.fetchWebRtcConfig(token, sos.eventId)
        assertTrue(ice.iceServers.single().urls.single().startsWith("stun:127.0.0.1:"))
        assertTrue(ice.websocketUrl.startsWith("ws://"))
    }

    @Test
    fun notificationsAreReadAndArchived() = runBlocking {
        val first = centre.operator.notify("Message", "Bonjour")
        centre.operator.notify("Alerte", "Zone fermée", "WARNING")
        api.markNotificationRead(token, first)
        val list = api.fetchNotifications(token)
        assertEquals(listOf("Message", "Alerte"), list.map { it.title })
        // Only the notification marked read has a read time, and archiving it removes it from
        // later lists.
        assertTrue(list[0].readAt != null && list[1].readAt == null)
        api.archiveNotification(token, first)
        assertEquals(listOf("Alerte"), api.fetchNotifications(token).map { it.title })
    }

    @Test
    fun profilePhotoIsStoredFetchedAndDeleted() = runBlocking {
        assertNull(api.fetchProfilePhoto(token))
        val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        api.uploadProfilePhoto(token, jpeg)
        assertArrayEquals(jpeg, api.fetchProfilePhoto(token))
        api.deleteProfilePhoto(token)
        assertNull(api.fetchProfilePhoto(token))
    }

    @Test
    fun addressSearchMatchesEveryWordNearestFirst() = runBlocking {
        val near = api.searchAddresses("gare", 48.85, 2.37)
        // Searching near Paris puts the Paris station before the Avignon one. Spaces around words
        // are ignored, and every word must match.
        assertEquals(listOf("Gare de Lyon, 75012 Paris", "Gare d'Avignon Centre, 84000 Avignon"), near.map { it.label })
        assertEquals(48.8443, near[0].latitude, 1e-6)
        assertEquals(listOf("Palais des Papes, Place du Palais, 84000 Avignon"), api.searchAddresses(" palais avignon ", null, null).map { it.label })
        assertTrue(api.searchAddresses("zzz", null, null).isEmpty())
    }

    @Test
    fun escortUpdatesArriveOnTheRealtimeSocket() = runBlocking {
        val escort = startEscort()
        val updates = LinkedBlockingQueue<EscortHeartbeatResult>()
        val connected = LinkedBlockingQueue<Boolean>()
        // schedule runs each task at once and cancelScheduled does nothing. Callbacks come on
        // other threads, hence the blocking queues polled with a 5 s limit.
        val connection = EscortRealtimeConnection(
            url = api.mobileWebSocketUrl(escort.eventId, token),
            eventId = escort.eventId,
            escortSessionId = escort.escortSessionId,
            schedule = { task, _ -> task.run() },
            cancelScheduled = {},
            onConnected = { connected += true },
            onUpdate = { updates += it },
        )
        connection.connect()
        assertEquals(true, connected.poll(5, TimeUnit.SECONDS))
        centre.operator.requestCheckIn(escort.escortSessionId)
        // The check-in request is made before the push, so the pushed update carries
        // checkInRequired for this session.
        assertEquals(1, centre.operator.pushEscortUpdate(escort.escortSessionId))
        val update = updates.poll(5, TimeUnit.SECONDS)!!
        assertTrue(update.checkInRequired)
        assertEquals(escort.escortSessionId, update.escortSessionId)
        connection.close()
    }

    @Test
    fun errorsOfTheCentreReachTheCaller() {
        // Each error layer is covered in turn: a wrong token gives 401, a centre marked down gives
        // 503, and a closed centre gives a connection failure.
        assertFails("HTTP 401") { api.fetchDeviceConfig("wrong-token") }
        runBlocking { assertTrue(api.testCenterConnection()) }
        centre.up = false
        assertFails("HTTP 503") { api.testCenterConnection() }
        centre.close()
        assertFails("ConnectException") { api.fetchNotifications(token) }
    }

    @Test
    fun malformedAnswersAreErrors() {
        val broken = okhttp3.mockwebserver.MockWebServer()
        // Responses are served in queue order, one per call: HTML for the first call, then a JSON
        // object with only a status for the second. Both surface as JSONException.
        broken.enqueue(okhttp3.mockwebserver.MockResponse().setBody("<html>"))
        broken.enqueue(okhttp3.mockwebserver.MockResponse().setBody("{\"status\": \"ok\"}"))
        val brokenApi = SosApi(broken.url("/").toString())
        assertFails(JSONException::class.java.simpleName) { brokenApi.fetchDeviceConfig(token) }
        assertFails(JSONException::class.java.simpleName) { brokenApi.completeEscort(false, "", "esc-1", token) }
        broken.shutdown()
    }
}
