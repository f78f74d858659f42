/*
 * Supervises an escort session and, when heartbeats to the cloud keep failing, switches to
 * relaying escort events directly over mobile SIA. monitorEscortSiaFallback is the gate. It checks
 * the active escort, the config, the failure count and how long the outage has lasted, then enters
 * fallback and launches at most one coroutine. That coroutine sends timeout and heartbeat events
 * through sendEscortSiaEvent. State is shared between calls in two places: counters and timestamps
 * in fields, and per-session markers in the store keyed by escort id. exitEscortSiaFallback clears
 * those markers.
 */
package fr.quatania.sos

import android.app.Service
import android.hardware.SensorEventListener
import android.os.SystemClock
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {
    private var consecutiveEscortHeartbeatFailures = 0
    private var escortFallbackSiaJob: Job? = null
    private var firstFailedEscortHeartbeatAt = 0L
    private var lastSuccessfulEscortHeartbeatAt = 0L
    private lateinit var store: SecureDeviceStore
    private var timeoutLiveStarted = false
    /**
     * Runs on the main thread, and SupervisorJob keeps one failed launch from cancelling later
     * ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    companion object

    private fun monitorEscortSiaFallback(escortSessionId: String) {
        if (store.activeEscortId != escortSessionId) return
        if (store.mobileSiaEscortArrivedLocallyFor == escortSessionId) {
            syncLocalEscortArrival(escortSessionId)
            return
        }
        val config = MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
        if (config?.enabled != true) return
        val now = SystemClock.elapsedRealtime()
        val alreadyFallback = store.mobileSiaEscortFallbackActiveFor == escortSessionId
        // Two consecutive failures are needed before fallback can start, but once fallback is
        // active for this session, this check and the delay check below are skipped.
        if (!alreadyFallback && consecutiveEscortHeartbeatFailures < 2) return

        // Outage runs from the first failed heartbeat, or from the last success when none is recorded.
        val outageStartedAt = firstFailedEscortHeartbeatAt.takeIf { it > 0L } ?: lastSuccessfulEscortHeartbeatAt
        // With the first failure at 10_000 ms, fallbackDelayMs at 30_000 and now at 35_000, 25_000
        // < 30_000, so the method returns without entering fallback.
        if (!alreadyFallback && now - outageStartedAt < config.fallbackDelayMs) return

        // Outage length is measured from the last success on the elapsedRealtime clock, and
        // entering fallback again for the same session does nothing.
        enterEscortSiaFallback(escortSessionId, now - lastSuccessfulEscortHeartbeatAt)
        if (detectLocalEscortArrival(escortSessionId)) return
        // Only one send job runs at a time, and a tick that arrives while one is active is
        // dropped.
        if (escortFallbackSiaJob?.isActive == true) return

        // Wall-clock time is used here because mobileSiaEscortLastHeartbeatAt is stored as
        // currentTimeMillis, unlike the elapsedRealtime values above.
        val systemNow = System.currentTimeMillis()
        val timeoutElapsed = isEscortDeadlineExceeded(systemNow)
        val shouldSendTimeout = timeoutElapsed && store.mobileSiaEscortTimeoutSentFor != escortSessionId
        // Entering fallback resets the stored heartbeat time to 0, so the first check after entry
        // always sends a heartbeat.
        val shouldSendHeartbeat = systemNow - store.mobileSiaEscortLastHeartbeatAt >= config.escortHeartbeatIntervalMs
        if (!shouldSendTimeout && !shouldSendHeartbeat) return

        escortFallbackSiaJob = scope.launch {
            // Prefers the escort fix, then a recent cached fix, then the last known location, and
            // fix may end up null.
            val fix = criticalLocation.latestEscortFix()
                ?: criticalLocation.peekRecentFix()
                ?: criticalLocation.loadRecentLastKnown()
            val eventId = store.activeEventId
            if (shouldSendTimeout) {
                sendEscortSiaEvent(
                    eventId,
                    "SAFE_ESCORT_TIMEOUT",
                    "Heure maximale escorte depassee en mode secours",
                ) { sequence -> senderFactory().sendEscortTimeout(config, sequence, fix) }
                store.mobileSiaEscortTimeoutSentFor = escortSessionId
                timeoutLiveStarted = true
                store.escortTimeoutLiveStartedFor = escortSessionId
                updateNotification("Retard escorte secours transmis au centre")
            }
            // Arrival is checked again inside the coroutine, because it may have been recorded
            // after the launch decision was made.
            if (shouldSendHeartbeat && store.mobileSiaEscortArrivedLocallyFor != escortSessionId) {
                sendEscortSiaEvent(
                    eventId,
                    "ESCORT_HEARTBEAT",
                    "Test cyclique escorte secours",
                ) { sequence -> senderFactory().sendEscortHeartbeat(config, sequence, fix) }
                store.mobileSiaEscortLastHeartbeatAt = System.currentTimeMillis()
            }
        }
    }

    /**
     * Resetting the heartbeat time and the arrival candidate gives each fallback entry a fresh
     * start: a heartbeat goes out at once and any arrival detection begins again.
     */
    private fun enterEscortSiaFallback(escortSessionId: String, outageElapsedMs: Long) {
        if (store.mobileSiaEscortFallbackActiveFor == escortSessionId) return
        store.mobileSiaEscortFallbackActiveFor = escortSessionId
        store.mobileSiaEscortLastHeartbeatAt = 0L
        store.mobileSiaEscortArrivalCandidateAt = 0L
        appendAppHistory(
            store,
            "ESCORT_SECOURS",
            "Escorte secours active",
            "Cloud/dashboard indisponible depuis ${outageElapsedMs / 1000}s.",
        )
        updateNotification("ESCORTE SECOURS - supervision SIA mobile")
        MobileInteractionBus.publishEscortConnectivity(
            true,
            "Mode dégradé escorte : centre SafeReturn injoignable, relais direct SIA DC-09 actif.",
        )
    }

    private fun exitEscortSiaFallback(reason: String) {
        // Does nothing when no fallback is active, so it is safe to call repeatedly.
        val escortId = store.mobileSiaEscortFallbackActiveFor ?: return
        store.mobileSiaEscortFallbackActiveFor = null
        store.mobileSiaEscortLastHeartbeatAt = 0L
        store.mobileSiaEscortArrivalCandidateAt = 0L
        appendAppHistory(
            store,
            "ESCORT_SECOURS",
            "Sortie escorte secours",
            "$reason - $escortId",
        )
        MobileInteractionBus.publishEscortConnectivity(
            false,
            "Centre SafeReturn rétabli. Fin du relais direct SIA DC-09.",
        )
    }

    /**
     * Takes a new sequence number from the store for each attempt, saves the result JSON, and logs
     * whether the event was acknowledged. It reports to the event only when eventId is not blank,
     * and any exception is logged to history instead of being thrown.
     */
    private suspend fun sendEscortSiaEvent(
        eventId: String?,
        kind: String,
        reason: String,
        send: suspend (Int) -> MobileSiaSendResult,
    ) {
        runCatching {
            val result = send(store.nextMobileSiaSequence())
            store.mobileSiaLastResultJson = result.toJson().toString()
            val title = if (result.acknowledged) {
                "$kind ACK"
            } else {
                "$kind non acquitte"
            }
            appendAppHistory(
                store,
                "SIA_MOBILE",
                title,
                "$reason - ${result.endpoint ?: "receiver"} - ${result.status}",
            )
            if (!eventId.isNullOrBlank()) {
                reportMobileSiaFallback(eventId, reason, result, kind)
            }
        }.onFailure {
            appendAppHistory(
                store,
                "SIA_MOBILE",
                "$kind impossible",
                it.message ?: "Erreur sender SIA",
            )
        }
    }

}
