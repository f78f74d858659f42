/*
 * Robolectric tests that drive SosForegroundService through its start-command intents against a
 * local centre and check the live WebRTC session it builds: the ICE servers it uses, how it routes
 * and mutes audio and sets the operator's volume, how many times it retries a live the centre
 * cannot serve, and how it throttles diagnostic statuses. Each test activates a device with a
 * freshly minted code and triggers an SOS through ProtectionWorkflow before the service is
 * created. startLive shows the order a live needs: create the service, send ACTION_START_LIVE,
 * wait for live-started, let the operator view the live, then wait for the offer. Waiting advances
 * the main looper in simulated time while the test thread sleeps, so background threads also get
 * real time.
 */
package fr.quatania.sos.webrtc

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import fr.quatania.sos.LiveSessionListener
import fr.quatania.sos.ProtectionWorkflow
import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.host.CentreStandIn
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.activate as activateDevice
import fr.quatania.sos.storage.SecureDeviceStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class LiveSessionJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val centre = CentreStandIn()
    /**
     * A fresh controller comes with each test instance, but the service is only created inside the
     * tests, either directly or through startLive.
     */
    private val controller = Robolectric.buildService(SosForegroundService::class.java)

    @After
    fun tearDown() {
        // The service is destroyed while the centre is still open, and the centre is closed after
        // it.
        controller.destroy()
        centre.close()
    }

    private fun activatedStore(): SecureDeviceStore {
        // The device is activated over HTTP at the centre's base URL. The id and token it gets
        // back are written into the store, which the workflow and the service then read.
        val device = runBlocking { SosApi(centre.baseUrl).activateDevice(centre.mintActivationCode(), "Pixel") }
        return SecureDeviceStore(app).apply {
            apiBaseUrl = centre.baseUrl
            deviceId = device.deviceId
            mobileToken = device.token
        }
    }

    /**
     * Each simulated second is five 200 ms steps of the main looper, with a 15 ms real sleep after
     * each step for the background threads. For example, idleSimulated(60) runs 300 steps: 60 s of
     * looper time in about 4.5 s of wall time.
     */
    private fun idleSimulated(seconds: Int) = repeat(seconds * 5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(15)
    }

    /**
     * The extras lambda runs on the intent, which is delivered through onStartCommand with flags 0
     * and start id 2.
     */
    private fun send(action: String, extras: Intent.() -> Unit = {}) =
        controller.withIntent(Intent(app, SosForegroundService::class.java).setAction(action).apply(extras)).startCommand(0, 2)

    /**
     * The deadline is 20 s of wall time, and each pass advances one simulated second. When the
     * deadline passes, check throws IllegalStateException naming what was awaited.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            idleSimulated(1)
        }
    }

    /**
     * The lock is taken because the centre's socket side appends to this list while the test reads
     * it.
     */
    private fun sent(type: String) = synchronized(centre.socketMessages) { centre.socketMessages.count { it.optString("type") == type } }

    /** Starts the service's live for a new SOS up to the offer that the operator's viewing asks for. */
    private fun startLive(store: SecureDeviceStore): String {
        // The SOS is triggered before the service exists, so the centre already knows the event id
        // that the start intent carries.
        val eventId = runBlocking { ProtectionWorkflow(store).triggerSos(null, null, null, "LOST", null) }.eventId
        controller.create()
        send(SosForegroundService.ACTION_START_LIVE) { putExtra(SosForegroundService.EXTRA_EVENT_ID, eventId) }
        waitUntil("live-started") { sent("live-started") > 0 }
        // An offer is only expected after the operator asks to view, so the two waits must run in
        // this order.
        centre.operator.viewLive(eventId)
        waitUntil("offer") { sent("webrtc-offer") > 0 }
        return eventId
    }

    @Test
    fun theLiveUsesOnlyTheIceServersOfTheCentresConfig() {
        startLive(activatedStore())
        val used = controller.get().liveSession!!.peerConnection!!.configuration.iceServers.flatMap { it.urls }
        assertEquals(listOf("stun:127.0.0.1:${java.net.URI(centre.baseUrl).port}"), used)
    }

    @Test
    fun speakerSilentModeAndVolumeChangeTheRunningLive() {
        val store = activatedStore()
        val audio = app.getSystemService(AudioManager::class.java)!!
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        // The built-in speaker is offered as the only communication device, so the session's
        // speaker choice has exactly one device it can select.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker))
        centre.operator.answerOffer(startLive(store))
        val peer = controller.get().liveSession!!.peerConnection!!
        // Checks begin once the answer's tracks have reached the session, which has then applied its audio settings.
        waitUntil("answer applied") { synchronized(peer) { peer.iceConnectionState } == PeerConnection.IceConnectionState.CHECKING }
        // Mid "0" is the audio m-line of the answer, so this is the operator's incoming audio
        // track.
        val operatorAudio = synchronized(peer) { peer.remoteTracksByMid.getValue("0") as AudioTrack }
        assertEquals(speaker, audio.communicationDevice)

        // Turning the speaker off clears the communication device to null, and turning it back on
        // selects the speaker again.
        send(SosForegroundService.ACTION_SET_SPEAKER) { putExtra(SosForegroundService.EXTRA_SPEAKER_ENABLED, false) }
        assertEquals(null, audio.communicationDevice)
        send(SosForegroundService.ACTION_SET_SPEAKER) { putExtra(SosForegroundService.EXTRA_SPEAKER_ENABLED, true) }
        assertEquals(speaker, audio.communicationDevice)
        // Total silent mode mutes the operator and takes the call off the loudspeaker.
        send(SosForegroundService.ACTION_SET_APP_SILENT_MODE) { putExtra(SosForegroundService.EXTRA_APP_SILENT_MODE_ENABLED, true) }
        assertEquals(null, audio.communicationDevice)
        assertFalse(operatorAudio.enabled)

        // The volume is stored as a percentage and only reapplied on ACTION_REFRESH_AUDIO, so 40
        // should reach the track as 0.4. It is polled rather than asserted at once.
        store.operatorVolumePercent = 40
        send(SosForegroundService.ACTION_REFRESH_AUDIO)
        waitUntil("operator volume") { operatorAudio.volume == 0.4 }
    }

    @Test
    fun anUnreachableLiveIsRetriedAtMostSixTimes() {
        val store = activatedStore()
        val eventId = runBlocking { ProtectionWorkflow(store).triggerSos(null, null, null, "LOST", null) }.eventId
        // Closing the centre after the event exists makes every later live attempt fail.
        centre.close()
        val service = controller.create().get()
        // This intent is built by hand instead of through send, so it goes out with start id 1.
        controller.withIntent(android.content.Intent(app, SosForegroundService::class.java)
            .setAction(SosForegroundService.ACTION_START_SOS).putExtra(SosForegroundService.EXTRA_EVENT_ID, eventId)).startCommand(0, 1)
        // After 60 simulated seconds the count has reached 6. It still reads 6 after 30 more
        // seconds, which shows the cap, and no session is left behind.
        idleSimulated(60)
        assertEquals(6, service.liveRetryAttempts)
        idleSimulated(30)
        assertEquals(6, service.liveRetryAttempts)
        assertEquals(null, service.liveSession)
    }

    @Test
    fun criticalWebRtcStatusesReachTheCentreOnceEvery30Seconds() {
        val eventId = runBlocking { ProtectionWorkflow(activatedStore()).triggerSos(null, null, null, "LOST", null) }.eventId
        // The listener is attached straight to the service for this event, without any live being
        // started.
        val listener = LiveSessionListener(controller.create().get(), eventId)

        // Of the four statuses, only two should reach the centre: the first camera message and the
        // refusal. The speaker message is not reported, and the repeated camera message falls
        // inside the 30 s window.
        listOf("Haut-parleur telephone actif", "Camera indisponible: occupee", "Camera indisponible: occupee", "Live WebRTC impossible: refus")
            .forEach(listener::onStatus)
        val updates = centre.events.getValue(eventId).statusUpdates
        val deadline = System.currentTimeMillis() + 10_000
        // The loop stops after 2 updates or 10 s of wall time and never fails by itself, so a
        // shortfall shows up in the assertion below.
        while (synchronized(updates) { updates.size } < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertEquals(
            listOf("WEBRTC_DIAGNOSTIC:Camera indisponible: occupee", "WEBRTC_DIAGNOSTIC:Live WebRTC impossible: refus"),
            synchronized(updates) { updates.map { it.getString("status") + ":" + it.getString("comment") }.sorted() },
        )
    }
}
