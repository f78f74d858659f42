/*
 * Runs the live WebRTC session, help-request closure and escort polling from one service whose
 * state is touched only on the main thread: the coroutine scope uses Dispatchers.Main and the
 * handler posts to the main looper, so the plain fields need no locking. startLive launches one
 * session job, scheduleLiveRetry re-enters startLive after a growing delay, and stopLive tears all
 * of it down. startEscortPolling resets the heartbeat counters, opens the realtime link and starts
 * a self-reposting 15 s tick, which stopEscortPolling cancels. onDestroy runs every stop routine
 * before cancelling the scope.
 */
package fr.quatania.sos

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.SensorEventListener
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import fr.quatania.sos.network.EscortRealtimeConnection
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.webrtc.MobileWebRtcSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service running the live WebRTC session, the help-request closure, escort polling
 * and the Bluetooth button monitoring.
 */
class SosForegroundService : Service(), SensorEventListener {
    internal var checkInNotificationShown = false
    /**
     * Both counters start at zero on every escort start and are zeroed again on stop.
     */
    private var consecutiveEscortHeartbeatFailures = 0
    private var consecutiveEscortHeartbeatSuccesses = 0
    private var escortFallbackSiaJob: Job? = null
    private var escortHeartbeatJob: Job? = null
    private var escortPollRunnable: Runnable? = null
    internal var escortPolling = false
    private var escortRealtime: EscortRealtimeConnection? = null
    private var escortSnapshotJob: Job? = null
    /**
     * Timestamps here come from SystemClock.elapsedRealtime; 0 means no failure is pending.
     */
    private var firstFailedEscortHeartbeatAt = 0L
    private var lastSuccessfulEscortHeartbeatAt = 0L
    /**
     * These two fields let reportWebRtcDiagnostic drop a message it repeats within 30 s.
     */
    private var lastWebRtcDiagnosticAt = 0L
    private var lastWebRtcDiagnosticMessage: String? = null
    private var liveEventId: String? = null
    private var liveJob: Job? = null
    /**
     * Counts scheduled live retries; it is capped at 6 by scheduleLiveRetry and reset only by
     * stopLive.
     */
    internal var liveRetryAttempts = 0
    private var liveRetryRunnable: Runnable? = null
    internal var liveSession: MobileWebRtcSession? = null
    private var localCommunicationLost = false
    /**
     * lateinit, so any method that reads it before assignment throws; onDestroy is the one place
     * that checks isInitialized first.
     */
    internal lateinit var store: SecureDeviceStore
    private var timeoutLiveStarted = false
    private var timeoutWarningSent = false
    /**
     * SupervisorJob keeps one failing launch from cancelling its siblings, and the Main dispatcher
     * keeps coroutines on the same thread as the handler runnables.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Ignores the intent's content: any broadcast delivered here just restarts Bluetooth
     * monitoring.
     */
    private val bluSystemReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            startBluetoothMonitoring()
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Background work continues after the task is swiped away only when a Bluetooth button
        // address is stored.
        if (!store.bluButtonAddress.isNullOrBlank()) {
            SosServiceRestarter.schedule(this, "task_removed")
            processPendingBluAdvertisement()
            startBluetoothMonitoring()
            updateNotification("Bouton Bluetooth surveille en arriere-plan")
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        if (::store.isInitialized) {
            if (!store.bluButtonAddress.isNullOrBlank()) {
                SosServiceRestarter.schedule(this, "service_destroyed")
            }
        }
        // runCatching absorbs the IllegalArgumentException Android throws when the receiver is not
        // currently registered.
        runCatching { unregisterReceiver(bluSystemReceiver) }
        stopBluetoothMonitoring()
        stopSosLocationRefinement()
        stopSosDeterrenceAudio()
        stopTerminalTelemetry()
        stopEscortPolling()
        stopLive()
        sensorManager.unregisterListener(this)
        // Cancelled after the stop calls so that no coroutine they depend on is cut short first.
        scope.cancel()
        super.onDestroy()
    }

    internal fun startLive(eventId: String?) {
        // Returns early on a blank id, an existing session or an active job, so repeated calls
        // never start a second session.
        if (eventId.isNullOrBlank() || liveSession != null || liveJob?.isActive == true) return
        val apiBaseUrl = store.apiBaseUrl
        val mobileToken = store.mobileToken
        if (apiBaseUrl.isNullOrBlank() || mobileToken.isNullOrBlank()) return
        Log.i("SosWebRtc", "Demarrage service live WebRTC event=$eventId")
        liveEventId = eventId
        clearLiveRetry()
        // From API 34 startForeground needs explicit service types and can throw; a failure is
        // logged and shown, but the session job is still launched below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val foregroundServiceTypes = foregroundServiceTypes()
            val foregroundPromotion = runCatching {
                startForeground(
                    84,
                    notification("Live audio/video en cours"),
                    foregroundServiceTypes,
                )
            }
            foregroundPromotion
                .onFailure { error ->
                    Log.w("SosWebRtc", "Promotion foreground live impossible event=$eventId: ${error.message}", error)
                    updateNotification("Live WebRTC: permissions service a verifier")
                }
        } else {
            updateNotification("Live audio/video en cours")
        }
        liveJob = scope.launch {
            startLiveSession(eventId, this@SosForegroundService, apiBaseUrl, mobileToken)
        }
    }

    private fun stopLive() {
        // clearLiveRetry runs before liveEventId is nulled, and a retry that has already fired
        // also fails its liveEventId check, so no retry can restart the live after teardown.
        stopSosLocationRefinement()
        stopSosDeterrenceAudio()
        clearLiveRetry()
        liveJob?.cancel()
        liveJob = null
        liveSession?.stop()
        liveSession = null
        liveEventId = null
        liveRetryAttempts = 0
    }

    internal fun handleHelpRequestClosed(eventId: String) {
        // Closures for any other event are ignored, and since the id is cleared below, a repeated
        // closure for the same event also does nothing.
        if (store.helpRequestEventId != eventId) return
        // Read before the store fields are cleared; falls back to the event id when no history
        // session was recorded.
        val historySessionId = store.helpHistorySessionId ?: eventId
        store.helpRequestEventId = null
        store.helpFlowState = HelpFlowState.NORMAL
        store.helpFlowStartedAt = 0L
        store.helpHistorySessionId = null
        appendAppHistory(
            store,
            "HELP",
            "Demande d’aide clôturée",
            "Clôture confirmée par le centre.",
            HistorySessionRef.sos(historySessionId, HistorySessionStage.FINISHED),
        )
        MobileInteractionBus.publishHelpRequestClosed(eventId)
        stopLive()
        // The service stops itself only when no active event, escort or Bluetooth button still
        // needs it.
        if (store.activeEventId == null && store.activeEscortId == null && store.bluButtonAddress.isNullOrBlank()) {
            stopSelf()
            return
        }
        updateNotification("Demande d'aide clôturée par le centre")
    }

    internal fun scheduleLiveRetry(eventId: String) {
        // Only one retry can be pending at a time, and none is scheduled while a session exists.
        if (liveSession != null || liveRetryRunnable != null) return
        if (liveRetryAttempts >= 6) {
            updateNotification("Live WebRTC indisponible - nouvel essai manuel requis")
            return
        }
        liveRetryAttempts += 1
        // Linear back-off capped at 10 s: attempt 1 waits 2000 ms, attempt 3 waits 6000 ms, and
        // attempts 5 and 6 wait 10000 ms (6 would give 12000). A seventh call is refused above.
        val delayMs = (2_000L * liveRetryAttempts).coerceAtMost(10_000L)
        val runnable = Runnable {
            // Cleared first so that a failure in the restarted live can schedule the next retry.
            liveRetryRunnable = null
            // Skipped if a session appeared meanwhile or the live was stopped or switched to
            // another event.
            if (liveSession == null && liveEventId == eventId) {
                updateNotification("Nouvelle tentative live WebRTC...")
                startLive(eventId)
            }
        }
        liveRetryRunnable = runnable
        handler.postDelayed(runnable, delayMs)
    }

    private fun clearLiveRetry() {
        liveRetryRunnable?.let { handler.removeCallbacks(it) }
        liveRetryRunnable = null
    }

    internal fun reportWebRtcDiagnostic(eventId: String, message: String) {
        val criticalMarkers = listOf(
            "WebRTC impossible",
            "WebRTC indisponible",
            "Signalisation WebRTC en erreur",
            "Audio WebRTC indisponible",
            "Video WebRTC indisponible",
            "Camera indisponible",
            "Aucun media local WebRTC",
        )
        // Only messages containing one of the markers, in any letter case, are forwarded.
        if (criticalMarkers.none { marker -> message.contains(marker, ignoreCase = true) }) return
        val now = SystemClock.elapsedRealtime()
        // The same text is dropped within 30 s: sent at t=0, dropped at t=20 s, sent again at t=31
        // s. A different text always passes and restarts the window.
        if (message == lastWebRtcDiagnosticMessage && now - lastWebRtcDiagnosticAt < 30_000L) return
        lastWebRtcDiagnosticMessage = message
        lastWebRtcDiagnosticAt = now
        // The throttle state is already updated here, so a message dropped for missing credentials
        // still starts the 30 s window.
        val apiBaseUrl = store.apiBaseUrl ?: return
        val mobileToken = store.mobileToken ?: return
        scope.launch {
            sendWebRtcDiagnostic(apiBaseUrl, mobileToken, eventId, message)
        }
    }

    private fun startEscortPolling(escortSessionId: String?) {
        // Only one polling loop can run; a blank id starts nothing.
        if (escortSessionId.isNullOrBlank() || escortPolling) return
        escortPolling = true
        prepareEscortMediaForeground()
        scope.launch { refreshMobileDeviceConfigForService() }
        // Counting the start as a success makes elapsed-since-success measure from when the escort
        // began.
        lastSuccessfulEscortHeartbeatAt = SystemClock.elapsedRealtime()
        firstFailedEscortHeartbeatAt = 0L
        consecutiveEscortHeartbeatFailures = 0
        consecutiveEscortHeartbeatSuccesses = 0
        // Restored per escort id from the store so a restarted service does not re-send the
        // timeout warning or restart the timeout live.
        timeoutWarningSent = store.escortTimeoutWarningSentFor == escortSessionId
        timeoutLiveStarted = store.escortTimeoutLiveStartedFor == escortSessionId
        criticalLocation.startEscortTracking()
        updateNotification("Escorte en cours — vous n’êtes pas seul")
        startEscortRealtime(escortSessionId)
        val runnable = object : Runnable {
            override fun run() {
                // The loop ends without re-posting once polling stops or the store's active escort
                // differs from this one.
                if (!escortPolling || store.activeEscortId != escortSessionId) return
                sendEscortHeartbeat(escortSessionId)
                monitorEscortSiaFallback(escortSessionId)
                handler.postDelayed(this, 15_000L)
            }
        }
        escortPollRunnable = runnable
        // post, not postDelayed, so the first heartbeat runs on the next looper turn.
        handler.post(runnable)
    }

    private fun stopEscortPolling() {
        escortPolling = false
        escortRealtime?.close()
        escortRealtime = null
        escortSnapshotJob?.cancel()
        escortSnapshotJob = null
        // The check-in flag is reset together with cancelling notification 8405.
        checkInNotificationShown = false
        getSystemService(NotificationManager::class.java).cancel(8405)
        escortPollRunnable?.let { handler.removeCallbacks(it) }
        escortPollRunnable = null
        escortHeartbeatJob?.cancel()
        escortHeartbeatJob = null
        escortFallbackSiaJob?.cancel()
        escortFallbackSiaJob = null
        criticalLocation.stopEscortTracking()
        // Failure tracking is cleared so the next escort starts from a clean state; the timeout
        // flags are instead restored from the store on start.
        localCommunicationLost = false
        firstFailedEscortHeartbeatAt = 0L
        consecutiveEscortHeartbeatFailures = 0
        consecutiveEscortHeartbeatSuccesses = 0
    }

    companion object {
    }
}
