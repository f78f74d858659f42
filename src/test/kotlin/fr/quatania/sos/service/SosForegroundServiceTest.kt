package fr.quatania.sos.service

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import fr.quatania.sos.AppNotificationSound
import fr.quatania.sos.ProtectionWorkflow
import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.SosSirenSource
import fr.quatania.sos.ble.safee.SafeeCaseForegroundService
import fr.quatania.sos.host.CentreStandIn
import fr.quatania.sos.host.SiaReceiverStandIn
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.activate as activateDevice
import fr.quatania.sos.network.requestHelp
import fr.quatania.sos.readAppHistory
import fr.quatania.sos.storage.SecureDeviceStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class SosForegroundServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val centre = CentreStandIn()
    /**
     * This receiver accepts only the account "1234AB"; setUp gives the centre the same account, so
     * SIA frames sent by the service get acknowledged.
     */
    private val sia = SiaReceiverStandIn(accounts = setOf("1234AB"))
    /**
     * Filled in setUp with the centre URL, device id and token. It is both the input for
     * ProtectionWorkflow calls and the place where tests read the state the service writes.
     */
    private lateinit var store: SecureDeviceStore
    /**
     * Null until the first send, which tells send whether to create the service or deliver a
     * further start command; tearDown destroys it only if a test started it.
     */
    private var controller: ServiceController<SosForegroundService>? = null

    @Before
    fun setUp() {
        // Clears the private static instance field by reflection, so a CriticalLocationManager
        // left from an earlier test in the same JVM is not reused.
        CriticalLocationManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // The centre hands these settings to the app. One attempt with a 500 ms acknowledgement
        // timeout and a 1 s fallback delay keep SIA fallbacks short, and the host and port aim at
        // the local receiver.
        centre.mobileSia = JSONObject().put("enabled", true).put("account", "1234AB")
            .put("primary_host", sia.host).put("primary_port", sia.port)
            .put("ack_timeout_ms", 500).put("max_attempts", 1).put("fallback_delay_ms", 1_000)
        val device = runBlocking { SosApi(centre.baseUrl).activateDevice(centre.mintActivationCode(), "Pixel") }
        store = SecureDeviceStore(app).apply {
            apiBaseUrl = centre.baseUrl
            deviceId = device.deviceId
            mobileToken = device.token
        }
    }

    @After
    fun tearDown() {
        // The service is destroyed first, so it is not left running against servers that have
        // already closed.
        controller?.destroy()
        centre.close()
        sia.close()
    }

    /**
     * Injects a GPS fix through the shadow LocationManager, stamped with the current wall clock
     * and elapsed-realtime clock so it reads as a current fix; accuracy defaults to 8 m.
     */
    private fun simulateLocation(latitude: Double, longitude: Double, accuracy: Float = 8f) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * The first call builds, creates and starts the service with startId 1. Every later call
     * delivers the intent to that same instance with startId 2, as a running service gets further
     * onStartCommand calls.
     */
    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        val intent = Intent(app, SosForegroundService::class.java).setAction(action).apply(extras)
        val running = controller
        if (running == null) {
            controller = Robolectric.buildService(SosForegroundService::class.java, intent).create().startCommand(0, 1)
        } else {
            running.withIntent(intent).startCommand(0, 2)
        }
    }

    /** Runs the main looper, a simulated 200 ms at a time, while the IO threads answer. */
    private fun waitUntil(what: String, simulatedSeconds: Long = 60, realSeconds: Long = 20, condition: () -> Boolean) {
        // Two budgets apply, and check throws IllegalStateException naming what was awaited when
        // either runs out. With the defaults, 60 simulated seconds is 300 steps of 200 ms with at
        // least 3 s of real sleep, and the 20 s real deadline caps slow conditions.
        val deadline = System.currentTimeMillis() + realSeconds * 1000
        var simulated = 0L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline && simulated < simulatedSeconds * 1000) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            simulated += 200
            Thread.sleep(10)
        }
    }

    @Test
    fun sosGoesLiveRefinesThePositionFallsBackToSiaAndSoundsTheSiren() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        // Alarm volume starts at 1, so the test can see the siren push it to maximum and later
        // restore it to 1.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        // Camera and microphone permissions let the service claim those foreground types, checked
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        simulateLocation(43.9500, 4.8100, accuracy = 60f)
        // The SOS is created through the workflow first, with a coarse 60 m fix; the service is
        // then started for that existing event.
        val sos = runBlocking { ProtectionWorkflow(store).triggerSos(43.95, 4.81, 60f, "DEGRADED", 80, "screen") }
        assertEquals(sos.eventId, store.activeEventId)

        send(SosForegroundService.ACTION_START_SOS) {
            putExtra(SosForegroundService.EXTRA_EVENT_ID, sos.eventId)
            putExtra(SosForegroundService.EXTRA_SIREN_SOURCE, "SCREEN")
        }
        waitUntil("live-started") { centre.socketMessages.any { it.optString("type") == "live-started" } }
        // The service runs in the foreground for the position, the camera and the microphone.
        val media = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        // Masking with media checks only that all three types are among the declared ones,
        // whatever other type bits the service sets.
        assertEquals(media, controller!!.get().foregroundServiceType and media)
        assertEquals("SCREEN:${sos.eventId}", store.activeSirenKey)
        // The siren plays at full alarm volume; switched off in the settings, it stops and the volume comes back.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        store.setSirenEnabled(SosSirenSource.SCREEN, false)
        send(SosForegroundService.ACTION_REFRESH_AUDIO)
        // Comparing a pair checks both effects of switching the siren off at once: no active siren
        // key and the volume back at 1.
        assertEquals(null to 1, store.activeSirenKey to audio.getStreamVolume(AudioManager.STREAM_ALARM))
        simulateLocation(43.9501, 4.8101, accuracy = 6f)
        // The centre's event gains a position only after the 6 m fix is injected above.
        waitUntil("refined position") { centre.events.getValue(sos.eventId).gps.isNotEmpty() }
        // The centre never confirms the alarm: it goes straight to the alarm receiving centre.
        waitUntil("SIA fallback") { sia.received.isNotEmpty() && centre.events.getValue(sos.eventId).siaLog.isNotEmpty() }
        // single() also proves that exactly one frame reached the receiver; its qualifier and code
        // together read "1121".
        assertEquals("1121", sia.received.single().let { it.qualifier + it.code })
        assertEquals("ACK", centre.events.getValue(sos.eventId).siaLog.single().getString("status"))
        // The store records which event the mobile SIA fallback was sent for.
        assertEquals(sos.eventId, store.mobileSiaFallbackSentForEventId)
        assertTrue(readAppHistory(store).any { it.type == "SOS" })

        send(SosForegroundService.ACTION_STOP_LIVE)
        assertEquals(null, store.activeSirenKey)
        // "live-ended" goes out only on an open socket (not between two retries): what stopping ensures is that no
        // socket stays open for the event.
        waitUntil("live stopped", simulatedSeconds = 600) { centre.operator.openChat(sos.eventId) == 0 }
    }

    @Test
    fun telemetryReportsTheShockThatTheAccelerometerFelt() {
        val sensors = shadowOf(app.getSystemService(android.hardware.SensorManager::class.java))
        // The accelerometer is added before the service starts, so the service finds it when it
        // looks for sensors.
        val accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        // An SOS with no position at all, unlike the first test.
        val sos = runBlocking { ProtectionWorkflow(store).triggerSos(null, null, null, "LOST", null) }
        send(SosForegroundService.ACTION_START_SOS) { putExtra(SosForegroundService.EXTRA_EVENT_ID, sos.eventId) }
        val device = centre.devices.values.single()
        // Waiting for the first telemetry ensures the service is up and reporting before the
        // sensor event is sent.
        waitUntil("first telemetry") { device.telemetry.isNotEmpty() }
        // The vector (0, 30, 9.81) has a magnitude of about sqrt(900 + 96.2) ≈ 31.6 m/s², roughly
        // three times gravity; the test expects it to be reported as SHOCK.
        sensors.sendSensorEventToListeners(
            org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(floatArrayOf(0f, 30f, 9.81f)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
        )
        waitUntil("shock reported") { device.telemetry.last().optString("movement_status") == "SHOCK" }
        assertTrue(device.telemetry.last().has("last_shock_at"))
    }

    @Test
    fun sosOpenedByTheOperatorNeedsNoSiaFallback() {
        val sos = runBlocking { ProtectionWorkflow(store).triggerSos(null, null, null, "LOST", null) }
        // The operator opens the event before the service starts, so the service finds it already
        // handled.
        centre.operator.open(sos.eventId)
        send(SosForegroundService.ACTION_START_SOS) { putExtra(SosForegroundService.EXTRA_EVENT_ID, sos.eventId) }
        waitUntil("live-started") { centre.socketMessages.any { it.optString("type") == "live-started" } }
        // Ten simulated seconds in two halves, with a real pause between, is far past the 1 s
        // fallback delay from setUp. The receiver must still be empty afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(sia.received.isEmpty())
        // Notification 84 is the one whose text the escort tests read for the service's status; it
        // stays posted here.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(84))
    }

    private fun startEscort(): fr.quatania.sos.network.EscortResult {
        // The phone is placed at the escort's start coordinates before the session is created, so
        // the first fixes match the start.
        simulateLocation(43.9416, 4.8055)
        val escort = runBlocking {
            ProtectionWorkflow(store).startEscort(
                "HOME", "Maison", "10 Rue de la République, 84000 Avignon", 43.9466, 4.8060,
                43.9416, 4.8055, 8f, "RELIABLE", 90, "WIFI", 21, 12,
            )
        }
        // The service is started with the session id that the workflow got back from the centre.
        send(SosForegroundService.ACTION_START_ESCORT) { putExtra(SosForegroundService.EXTRA_ESCORT_SESSION_ID, escort.escortSessionId) }
        return escort
    }

    /**
     * Counts the heartbeats the centre stored for this escort session.
     */
    private fun heartbeats(escortId: String) = centre.escorts.getValue(escortId).heartbeats.size

    /**
     * A getter, so every read takes the current NotificationManager shadow.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * The escort record is rebuilt with the same JSON and a new deadline. A positive value is
     * seconds ahead, a negative one is already past.
     */
    private fun moveDeadline(escortId: String, secondsFromNow: Long) {
        val old = centre.escorts.getValue(escortId)
        centre.escorts[escortId] = CentreStandIn.Escort(old.json, java.time.Instant.now().plusSeconds(secondsFromNow))
    }

    @Test
    fun escortBeatsAndItsCheckInIsAnsweredFromTheNotification() {
        val escort = startEscort()
        waitUntil("first heartbeat") { heartbeats(escort.escortSessionId) > 0 }
        // pushEscortUpdate returns how many sockets it reached, so waiting for more than zero
        // means the service's realtime socket is open.
        waitUntil("realtime socket") { centre.operator.pushEscortUpdate(escort.escortSessionId) > 0 }
        // The JSON is changed on the centre before pushing, so the only way the new values can
        // reach the store is through this push or a heartbeat.
        centre.escorts.getValue(escort.escortSessionId).json.put("transport_mode", "VEHICLE").put("risk_level", "HIGH")
        val beats = heartbeats(escort.escortSessionId)
        centre.operator.pushEscortUpdate(escort.escortSessionId)
        waitUntil("risk update", simulatedSeconds = 5) { store.escortRiskLevel == "HIGH" && store.escortTransportMode == "VEHICLE" }
        assertEquals("the socket, not a heartbeat, carried it", beats, heartbeats(escort.escortSessionId))
        centre.operator.requestCheckIn(escort.escortSessionId)
        // A check-in request is pushed over the socket, so the prompt appears without waiting for
        // a heartbeat.
        centre.operator.pushEscortUpdate(escort.escortSessionId)
        // The answer is the intent that the notification's button hands to the service.
        fun answer(button: Int) {
            // Notification 8405 is the check-in prompt, with one button for each answer.
            waitUntil("check-in notification") { notifications.getNotification(8405) != null }
            val actions = notifications.getNotification(8405).actions
            assertEquals(listOf("TOUT VA BIEN", "BESOIN D'AIDE"), actions.map { it.title.toString() })
            // Sends the action stored in the button's PendingIntent, as a tap on that button
            // would.
            send(shadowOf(actions[button].actionIntent).savedIntent.action!!)
        }
        answer(0)
        // The centre's check_in_required flag clears once the "all well" answer arrives; the
        // notification goes and the event stays ESCORT_ACTIVE.
        waitUntil("check-in answer") { !centre.escorts.getValue(escort.escortSessionId).json.optBoolean("check_in_required") }
        assertEquals(null, notifications.getNotification(8405))
        assertEquals("ESCORT_ACTIVE", centre.events.getValue(escort.eventId).status)
        waitUntil("history") { readAppHistory(store).any { it.title == "Je vais bien" } }

        // With its sound switched off, the next prompt comes on the silent channel.
        store.setNotificationSoundEnabled(AppNotificationSound.SAFE_CHECK, false)
        centre.operator.requestCheckIn(escort.escortSessionId)
        centre.operator.pushEscortUpdate(escort.escortSessionId)
        waitUntil("silent prompt") { notifications.getNotification(8405)?.channelId == "escort_check_in_silent" }
        // The second button asks for help, which moves the event to HELP_REQUESTED and starts a
        // live stream on the escort's own event.
        answer(1)
        waitUntil("help answer") { centre.events.getValue(escort.eventId).status == "HELP_REQUESTED" }
        waitUntil("live for the help answer") { centre.socketMessages.any { it.optString("type") == "live-started" && it.getString("event_id_of_socket") == escort.eventId } }
        // The siren key takes the form source:eventId, here the safety check source with the
        // escort's event.
        assertEquals("SAFE_CHECK:${escort.eventId}", store.activeSirenKey)
        send(SosForegroundService.ACTION_SET_APP_SILENT_MODE) { putExtra(SosForegroundService.EXTRA_APP_SILENT_MODE_ENABLED, true) }
        // Turning on app silent mode clears the active siren at once, without any wait.
        assertEquals(null, store.activeSirenKey)
    }

    @Test
    fun anExternalButtonsSosGoesStraightToTheSiaReceiverWhileTheCentreIsDown() {
        // REFRESH_AUDIO only starts the service here, giving it time to fetch and store the mobile
        // SIA settings while the centre is still reachable.
        send(SosForegroundService.ACTION_REFRESH_AUDIO)
        waitUntil("SIA settings") { store.mobileSiaConfigJson != null }
        // With the centre down, the external SOS can only reach help through the SIA receiver,
        // using the stored settings.
        centre.up = false
        send(SosForegroundService.ACTION_TRIGGER_EXTERNAL_SOS) { putExtra(SosForegroundService.EXTRA_EXTERNAL_SOURCE, "wkf300") }
        waitUntil("SIA SOS") { sia.received.isNotEmpty() }
        assertEquals("1121", sia.received.single().let { it.qualifier + it.code })
        waitUntil("history") { readAppHistory(store).any { it.title == "Secours SIA mobile acquitte" } }
    }

    @Test
    fun escortNearItsDeadlineWarnsThenRaisesOneAutomaticSos() {
        val escort = startEscort()
        waitUntil("first heartbeat") { heartbeats(escort.escortSessionId) > 0 }
        // A deadline 20 s ahead is close enough to trigger the warning without yet raising the
        // SOS.
        moveDeadline(escort.escortSessionId, 20)
        waitUntil("warning") { store.escortTimeoutWarningSentFor == escort.escortSessionId }
        assertEquals("SOS automatique imminent", shadowOf(notifications.getNotification(84)).contentText)
        // Moving the deadline 1 s into the past makes the service raise the automatic SOS.
        moveDeadline(escort.escortSessionId, -1)
        waitUntil("automatic SOS") { centre.socketMessages.any { it.optString("type") == "live-started" } }
        assertEquals("ESCORT_TIMEOUT:${escort.eventId}", store.activeSirenKey)
        val beats = heartbeats(escort.escortSessionId)
        // Two more heartbeats after the SOS give the service time to raise it again, and exactly
        // one live-started must still be recorded.
        waitUntil("two more heartbeats") { heartbeats(escort.escortSessionId) >= beats + 2 }
        assertEquals(1, centre.socketMessages.count { it.optString("type") == "live-started" })
    }

    @Test
    fun lostCloudSwitchesToTheSiaRelayAndBackOnRecovery() {
        val escort = startEscort()
        waitUntil("first heartbeat") { heartbeats(escort.escortSessionId) > 0 }
        centre.up = false
        // The first frame relayed once the cloud is lost reads "1602", the same code the sender
        // test expects from an escort heartbeat.
        waitUntil("SIA relay") { sia.received.isNotEmpty() }
        assertEquals("1602", sia.received.first().let { it.qualifier + it.code })
        assertEquals(escort.escortSessionId, store.mobileSiaEscortFallbackActiveFor)
        waitUntil("cloud lost") { shadowOf(notifications.getNotification(84)).contentText == "Connexion cloud perdue - secours local actif" }
        // The deadline passes while the cloud is away: the relay carries the escort's timeout.
        store.escortSafetyDeadlineAt = java.time.Instant.now().minusSeconds(60).toString()
        waitUntil("timeout relayed") { sia.received.any { it.qualifier + it.code == "1123" } && store.mobileSiaEscortTimeoutSentFor == escort.escortSessionId }
        centre.up = true
        // Once the centre answers again, the service ends the relay and clears the marker.
        waitUntil("relay ends") { store.mobileSiaEscortFallbackActiveFor == null }
    }

    @Test
    fun stopSendsAFinalHeartbeatAndAPurgeAsksForSafetyConfirmation() {
        val escort = startEscort()
        waitUntil("first heartbeat") { heartbeats(escort.escortSessionId) > 0 }
        val beats = heartbeats(escort.escortSessionId)
        send(SosForegroundService.ACTION_STOP_ESCORT)
        // Stopping the escort sends exactly one last heartbeat.
        waitUntil("final heartbeat") { heartbeats(escort.escortSessionId) == beats + 1 }
        // A further simulated minute, plus a real pause for the IO threads, produces no further
        // heartbeat after the final one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        Thread.sleep(200)
        assertEquals(beats + 1, heartbeats(escort.escortSessionId))

        send(SosForegroundService.ACTION_START_ESCORT) { putExtra(SosForegroundService.EXTRA_ESCORT_SESSION_ID, escort.escortSessionId) }
        // The escort is restarted and then its event is purged on the centre. The service reacts
        // by asking the user to confirm being safe.
        centre.operator.purge(escort.eventId)
        waitUntil("safety confirmation") { store.pendingSafetyConfirmationType == "ESCORT" }
    }

    @Test
    fun escortClosedByTheCentreEndsWithItsSummary() {
        val escort = startEscort()
        waitUntil("first heartbeat") { heartbeats(escort.escortSessionId) > 0 }
        // Only the centre's JSON changes; the service learns of the closure from its next exchange
        // with the centre.
        centre.escorts.getValue(escort.escortSessionId).json.put("status", "CLOSED")
        // Notification 8404 marks the escort's completion, here and after a locally detected
        // arrival.
        waitUntil("completion") { notifications.getNotification(8404) != null }
        assertEquals(null, store.activeEscortId)
        // The summary kept in the store includes the destination label given at start.
        assertTrue(store.escortCompletionSummaryJson.contains("Maison"))
    }

    @Test
    fun aKilledServiceResumesTheEscortFromTheStore() {
        val escort = runBlocking {
            // The escort exists only in the store and on the centre; the service has not been told
            // about it.
            ProtectionWorkflow(store).startEscort("HOME", "Maison", null, 43.9466, 4.8060, 43.9416, 4.8055, 8f, "RELIABLE", 90, "WIFI", 21)
        }
        // A null intent is what a service restarted by the system after being killed receives, so
        // any heartbeat must come from state the service reads back from the store.
        controller = Robolectric.buildService(SosForegroundService::class.java, null).create().startCommand(0, 1)
        waitUntil("resumed heartbeat") { heartbeats(escort.escortSessionId) > 0 }

        // With a button to watch, the app swiped away arms the restart alarm, whose broadcast starts the watch again.
        store.bluButtonAddress = "AA:BB:CC:DD:EE:FF"
        controller!!.get().onTaskRemoved(null)
        // nextStartedService removes each recorded start as it returns it, so this drains every
        // start made so far and only starts after the alarm are examined.
        while (shadowOf(app).nextStartedService != null) Unit
        // Fires the PendingIntent of the alarm armed by onTaskRemoved, as the alarm manager would
        // when the alarm went off.
        shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
        // Idling the main looper delivers the broadcast, whose receiver starts the service again.
        shadowOf(Looper.getMainLooper()).idle()
        // The start's device config refreshes, still running on IO, may stop the Safee service meanwhile.
        val restart = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className != SafeeCaseForegroundService::class.java.name }
        assertEquals(SosForegroundService::class.java.name to SosForegroundService.ACTION_START_BLU_MONITOR, restart.component!!.className to restart.action)
        assertEquals("task_removed", restart.getStringExtra("restart_reason"))
    }

    @Test
    fun arrivalDetectedOfflineEndsTheEscortAndSyncsWhenTheCentreReturns() {
        val escort = startEscort()
        waitUntil("first heartbeat") { heartbeats(escort.escortSessionId) > 0 }
        centre.up = false
        waitUntil("SIA relay") { store.mobileSiaEscortFallbackActiveFor == escort.escortSessionId }
        // At the destination for the 20 s the rule asks (real time); escort tracking wants 8 m of
        // movement between fixes, so the phone sways 11 m by the door.
        var sway = 0
        // 900 simulated seconds would take 4500 steps and at least 45 s of real sleep, so the 40 s
        // real limit binds; the arrival rule counts real time.
        waitUntil("local arrival", simulatedSeconds = 900, realSeconds = 40) {
            // A fresh fix is injected on every polling step, alternating between two latitudes.
            simulateLocation(if (sway++ % 2 == 0) 43.9466 else 43.9467, 4.8060, accuracy = 5f)
            store.mobileSiaEscortArrivedLocallyFor == escort.escortSessionId
        }
        assertNotNull(notifications.getNotification(8404))
        // After arriving offline, the service tells the SIA receiver to cancel the escort with a
        // frame reading "3401".
        waitUntil("SIA escort cancel") { sia.received.any { it.qualifier + it.code == "3401" } }
        centre.up = true
        waitUntil("arrival synced") { store.activeEscortId == null }
        // When the centre returns, exactly one client event reports the local completion.
        assertEquals("ESCORT_COMPLETED_LOCAL", centre.clientEvents.single().getString("event_type"))
    }

    @Test
    fun helpRequestLiveCarriesTheOperatorsAnswerQuestionChatAndClosure() {
        val speak = mutableListOf<fr.quatania.sos.SpeakRequest>()
        val chat = mutableListOf<fr.quatania.sos.MobileChatUpdate>()
        val closed = mutableListOf<String>()
        // The bus listeners are global, so the finally block below resets them whatever the test's
        // outcome, leaving later tests unaffected.
        fr.quatania.sos.MobileInteractionBus.speakListener = { speak += it }
        fr.quatania.sos.MobileInteractionBus.chatListener = { chat += it }
        fr.quatania.sos.MobileInteractionBus.helpRequestClosedListener = { closed += it.eventId }
        try {
            // The help request goes straight through SosApi, so the test records its event id in
            // the store itself.
            val help = runBlocking { SosApi(centre.baseUrl).requestHelp(store.deviceId!!, null, 70, null, null, store.mobileToken!!) }
            store.helpRequestEventId = help.eventId
            send(SosForegroundService.ACTION_START_LIVE) { putExtra(SosForegroundService.EXTRA_EVENT_ID, help.eventId) }
            waitUntil("live-started") { centre.socketMessages.any { it.optString("type") == "live-started" } }
            centre.operator.viewLive(help.eventId)
            // The operator viewing the live stream makes the service send a WebRTC offer over the
            // socket.
            waitUntil("offer") { centre.socketMessages.any { it.optString("type") == "webrtc-offer" } }
            assertEquals(1, centre.operator.answerOffer(help.eventId))

            centre.operator.askCanSpeak(help.eventId, "q1")
            waitUntil("question") { speak.isNotEmpty() }
            send(SosForegroundService.ACTION_CAN_SPEAK_RESPONSE) {
                // The answer must carry the id that came with the question on the bus.
                putExtra(SosForegroundService.EXTRA_SPEAK_REQUEST_ID, speak.single().id)
                putExtra(SosForegroundService.EXTRA_CAN_SPEAK, true)
            }
            centre.operator.say(help.eventId, "Nous arrivons")
            waitUntil("chat in") { chat.any { it.message?.text == "Nous arrivons" } }
            send(SosForegroundService.ACTION_CHAT_MESSAGE) {
                putExtra(SosForegroundService.EXTRA_CHAT_MESSAGE_ID, "c1")
                putExtra(SosForegroundService.EXTRA_CHAT_TEXT, "Merci")
            }
            // Both the YES answer to the question and the chat text must leave over the socket
            // before the request is closed.
            waitUntil("answers out") {
                centre.socketMessages.any { it.optString("type") == "can-speak-response" && it.optString("answer") == "YES" } &&
                    centre.socketMessages.any { it.optString("type") == "chat-message" && it.optString("text") == "Merci" }
            }

            centre.operator.closeHelpRequest(help.eventId)
            // The closed listener fires exactly once, for this event.
            waitUntil("closed") { closed == listOf(help.eventId) }
            assertEquals(null, store.helpRequestEventId)
            assertTrue(readAppHistory(store).any { it.title == "Demande d’aide clôturée" })
            // Stopping can go through socket retries, hence the 600 s simulated budget.
            waitUntil("live stopped", simulatedSeconds = 600) { centre.operator.openChat(help.eventId) == 0 }
        } finally {
            fr.quatania.sos.MobileInteractionBus.speakListener = null
            fr.quatania.sos.MobileInteractionBus.chatListener = null
            fr.quatania.sos.MobileInteractionBus.helpRequestClosedListener = null
        }
    }
}
