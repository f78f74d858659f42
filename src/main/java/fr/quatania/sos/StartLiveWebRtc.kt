/*
 * Fetches the event's live WebRTC configuration under a timeout, builds a session with the stored
 * audio settings and starts it. If any step throws, the session is cleared and a retry is
 * scheduled, unless the coroutine itself was cancelled.
 */
package fr.quatania.sos

import android.util.Log
import fr.quatania.sos.webrtc.MobileWebRtcSession
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

internal suspend fun SosForegroundService.startLiveWebRtc(baseUrl: String, token: String, eventId: String) {
    try {
        // If the fetch takes longer than WEBRTC_CONFIG_TIMEOUT_MS, withTimeout throws, and the
        // catch below schedules a retry.
        val config = withTimeout(SosForegroundService.WEBRTC_CONFIG_TIMEOUT_MS) {
            fetchLiveWebRtcConfig(baseUrl, token, eventId)
        }
        Log.i("SosWebRtc", "Config WebRTC recue event=$eventId")
        // Silent mode turns the speakerphone off and mutes app audio. The stored percent is scaled
        // to a fraction, so 75 becomes 0.75.
        val session = MobileWebRtcSession(
            context = applicationContext,
            eventId = eventId,
            websocketUrl = config.websocketUrl,
            iceServerConfigs = config.iceServers,
            speakerphoneEnabled = store.speakerphoneEnabled && !store.appSilentModeEnabled,
            appAudioMuted = store.appSilentModeEnabled,
            operatorVolume = store.operatorVolumePercent / 100.0,
            listener = LiveSessionListener(this, eventId),
        )
        // The session is stored and the retry count reset before start(), so a throw from start()
        // still goes to the catch with a zeroed count.
        liveSession = session
        liveRetryAttempts = 0
        session.start()
    } catch (error: Exception) {
        // A cancelled start (a stop or a forced restart) goes on as a cancellation, not a failure.
        currentCoroutineContext().ensureActive()
        Log.w("SosWebRtc", "Demarrage live WebRTC impossible event=$eventId: ${error.message}", error)
        updateNotification("Live WebRTC indisponible: ${error.message}")
        liveSession = null
        scheduleLiveRetry(eventId)
    }
}
