/*
 * Robolectric tests of MobileWebRtcSession on its own, outside the service. Each test activates a
 * device through an activation payload, triggers an SOS over the API, fetches the centre's WebRTC
 * config for that event and starts a session with a listener that records every callback. The
 * operator's side is played by pushing JSON messages through centre.operator.push, and what the
 * device sent is read back from centre.socketMessages. The tests check the offer's tracks and ICE
 * handling, refusals and a new offer for the next viewer, and the parsing and filtering of signals
 * and chat. After each test the session is stopped, if one was started, and the centre is closed.
 */
package fr.quatania.sos.webrtc

import android.os.Looper
import fr.quatania.sos.ActivationPayload
import fr.quatania.sos.host.CentreStandIn
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.activate as activateDevice
import fr.quatania.sos.network.triggerSosRequest
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MobileWebRtcSessionTest {
    private val centre = CentreStandIn()
    private val api = SosApi(centre.baseUrl)
    /**
     * These lists are filled from the session's callbacks. chat holds "open" markers and messages
     * joined as id|sender|text|sentAt.
     */
    private val statuses = mutableListOf<String>()
    private val eventStatuses = mutableListOf<String>()
    private val speakRequests = mutableListOf<Pair<String, String>>()
    private val chat = mutableListOf<String>()
    private val listener = object : MobileWebRtcSession.Listener {
        override fun onStatus(message: String) { statuses += message }
        override fun onEventStatus(status: String) { eventStatuses += status }
        override fun onChatOpened() { chat += "open" }
        override fun onChatMessage(messageId: String, sender: String, text: String, sentAt: String) {
            chat += "$messageId|$sender|$text|$sentAt"
        }
        override fun onCanSpeakRequest(requestId: String, question: String) { speakRequests += requestId to question }
    }
    private lateinit var eventId: String
    private lateinit var session: MobileWebRtcSession

    @After
    fun close() {
        // The guard covers a test that failed in startLive before session was assigned.
        if (::session.isInitialized) session.stop()
        centre.close()
    }

    // The live session of an SOS, built from the centre's WebRTC config as the service builds it.
    private fun startLive() = runBlocking {
        // The !! fails the test at once if the payload cannot be parsed. Activation uses the
        // payload's base URL, while api uses the centre's.
        val payload = ActivationPayload.parse(centre.payloadFor(centre.mintActivationCode()))!!
        val device = SosApi(payload.apiBaseUrl).activateDevice(payload.activationCode, "Pixel")
        eventId = api.triggerSosRequest(device.deviceId, 12f, "RELIABLE", 80, "SCREEN", 43.95, 4.81, device.token).eventId
        val config = api.fetchWebRtcConfig(device.token, eventId)
        session = MobileWebRtcSession(RuntimeEnvironment.getApplication(), eventId, config.websocketUrl, config.iceServers, listener)
        session.start()
        // A live counts as ready only when the session has reported "Live WebRTC pret" and the
        // centre has received live-started.
        awaitUntil("live ready") { "Live WebRTC pret" in statuses && sent("live-started").isNotEmpty() }
    }

    /**
     * This returns the matching messages themselves, not a count, so tests can read their fields.
     */
    private fun sent(type: String) = synchronized(centre.socketMessages) { centre.socketMessages.filter { it.optString("type") == type } }

    /**
     * The pairs become one JSON object for this event. For example, push("type" to "viewer-ready")
     * sends {"type":"viewer-ready"}.
     */
    private fun push(vararg pairs: Pair<String, Any>) {
        centre.operator.push(eventId, JSONObject().apply { pairs.forEach { (key, value) -> put(key, value) } })
    }

    /**
     * The wait is 10 s of wall time, advancing the looper 50 ms per pass. A failure message lists
     * the statuses seen so far.
     */
    private fun awaitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!condition()) {
            check(System.nanoTime() < deadline) { "no $what; statuses: $statuses" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    @Test
    fun liveOffersMicrophoneAndSyntheticVideoAndConnectsOnTheOperatorsAnswer() {
        startLive()
        // No camera here: the synthetic capturer's frames reach the orb preview.
        awaitUntil("preview") { MobileWebRtcPreview.state.value?.eventId == eventId }
        assertEquals(88, MobileWebRtcPreview.state.value!!.bitmap.width)

        push("type" to "viewer-ready")
        // The offer must be followed by exactly two candidates before the test goes on.
        awaitUntil("offer and candidates") { sent("webrtc-offer").isNotEmpty() && sent("ice-candidate").size == 2 }
        val offer = sent("webrtc-offer").single().getString("sdp")
        // The offer is passed as the assertion message, so a failure prints it. Both tracks must
        // belong to the stream sos-<eventId>.
        assertTrue(offer, "m=audio" in offer && "a=msid:sos-$eventId audio-$eventId" in offer)
        assertTrue(offer, "m=video" in offer && "a=msid:sos-$eventId video-$eventId" in offer)

        // A candidate that comes before the answer waits for it, then lets ICE connect.
        push("type" to "ice-candidate", "candidate" to JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
            .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host"))
        // In the answer, audio mid 0 is sendrecv and carries the operator's track, while video mid
        // 1 is recvonly, so the operator sends audio and only receives video.
        val answer = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
            "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:operator operator-audio\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=recvonly\r\n"
        push("type" to "webrtc-answer", "sdp" to answer)
        awaitUntil("ICE connected") { "WebRTC ICE: CONNECTED" in statuses && "Audio operateur actif" in statuses }
        assertTrue("WebRTC connecte" in statuses)

        // Stopping must send live-ended and clear the shared preview state.
        session.stop()
        awaitUntil("live ended") { sent("live-ended").isNotEmpty() }
        assertNull(MobileWebRtcPreview.state.value)
    }

    @Test
    fun theOperatorsRequestsOnTheCallAndItsLeavingWaitForTheNextViewer() {
        startLive()
        push("type" to "viewer-ready")
        awaitUntil("first offer") { sent("webrtc-offer").size == 1 }
        // The offer is still unanswered: no second one; the synthetic video has no camera to switch.
        push("type" to "renegotiate-live")
        push("type" to "switch-camera")
        awaitUntil("refusals") { "Renegociation WebRTC deja en cours" in statuses && "Changement camera indisponible" in statuses }
        push("type" to "viewer-left")
        awaitUntil("operator gone") { "Operateur deconnecte du live" in statuses }
        // viewer-left triggers no new offer by itself; the second offer only comes with the next
        // viewer-ready.
        assertEquals(1, sent("webrtc-offer").size)
        push("type" to "viewer-ready")
        awaitUntil("offer for the next viewer") { sent("webrtc-offer").size == 2 }
    }

    @Test
    fun signalsAreReadBareOrInTheirEnvelopeAndTheDevicesOwnEchoIsIgnored() {
        startLive()
        // The can-speak request arrives wrapped in a signal envelope. It carries no question, so
        // the session reports "Pouvez-vous parler ?", as asserted below.
        push("type" to "signal", "payload" to JSONObject().put("type", "can-speak-request").put("request_id", "q1"))
        // A bare signal with no payload produces no callback.
        push("type" to "signal")
        // A message whose sender is mobile is the device's own echo and is dropped, and text that
        // is only blanks is dropped too.
        push("type" to "chat-message", "sender" to "mobile", "text" to "echo")
        push("type" to "chat-message", "text" to "   ")
        push("type" to "chat-open")
        // The text is trimmed, and with no sender given it is reported as from the operator.
        push("type" to "chat-message", "message_id" to "m1", "text" to "  Bonjour  ", "sent_at" to "t1")
        push("type" to "status", "status" to "CLOSED")
        // The status push is the last one sent, and the assertions below rely on the earlier
        // pushes having been handled by the time it arrives.
        awaitUntil("event status") { eventStatuses == listOf("CLOSED") }
        assertEquals(listOf("q1" to "Pouvez-vous parler ?"), speakRequests)
        assertEquals(listOf("open", "m1|operator|Bonjour|t1"), chat)

        // The refusal goes out as "NO", and the chat text is trimmed and sent with the sender
        // mobile.
        session.sendCanSpeakResponse("q1", false)
        session.sendChatMessage("c1", "  Merci  ")
        awaitUntil("answers") { sent("can-speak-response").isNotEmpty() && sent("chat-message").isNotEmpty() }
        assertEquals("q1" to "NO", sent("can-speak-response").single().let { it.getString("request_id") to it.getString("answer") })
        assertEquals("Merci" to "mobile", sent("chat-message").single().let { it.getString("text") to it.getString("sender") })
    }
}
