/*
 * Runs escort monitoring inside a foreground service. From the latest location fix it decides
 * whether the user has stayed near the escort destination long enough to count as arrived, records
 * that arrival locally, then reports it to the server. It also sends escort heartbeats, whose
 * replies update risk and check-in state. Arrival progress lives in the store (candidate
 * timestamp, arrived-for session id), so it persists between calls; once a session is marked
 * arrived, heartbeats for it become retries of the arrival sync. The lateinit store must be
 * assigned before any of these methods run.
 */
package fr.quatania.sos

import android.app.NotificationManager
import android.app.Service
import android.hardware.SensorEventListener
import android.os.SystemClock
import android.util.Log
import fr.quatania.sos.location.GpsReliability
import fr.quatania.sos.network.EscortHeartbeatResult
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {

    companion object {
        private const val CHECK_IN_NOTIFICATION_ID = 8405

        /**
         * Arrival needs all three limits at once: 20 s of dwell, at most 1.5 m/s, within 45 m or a
         * wider accuracy-based radius.
         */
        private const val LOCAL_ESCORT_ARRIVAL_DWELL_MS = 20_000L
        private const val LOCAL_ESCORT_ARRIVAL_MAX_SPEED_MPS = 1.5f
        private const val LOCAL_ESCORT_ARRIVAL_RADIUS_METERS = 45.0
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the Main dispatcher
     * means the flags and job fields below are changed on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var checkInNotificationShown = false
    private var checkInResponseInProgress = false
    private var escortHeartbeatJob: Job? = null
    private var localEscortSyncInProgress = false
    private lateinit var store: SecureDeviceStore
    private var lastSuccessfulEscortHeartbeatAt = 0L
    private var firstFailedEscortHeartbeatAt = 0L
    private var consecutiveEscortHeartbeatSuccesses = 0
    private var consecutiveEscortHeartbeatFailures = 0

    private fun detectLocalEscortArrival(escortSessionId: String): Boolean {
        // Vigilance sessions have no destination to reach, so they never arrive locally.
        if (store.escortDestinationType.equals("VIGILANCE", ignoreCase = true)) return false
        val destinationLatitude = store.escortDestinationLat ?: return false
        val destinationLongitude = store.escortDestinationLng ?: return false
        // Prefers the escort-specific fix and falls back to any recent fix; with neither, no
        // decision is made and the candidate timestamp is left as it was.
        val fix = getCriticalLocation().latestEscortFix()
            ?: getCriticalLocation().peekRecentFix()
            ?: return false
        val distance = distanceMetersLocal(
            fix.latitude,
            fix.longitude,
            destinationLatitude,
            destinationLongitude
        )
        // Poor accuracy widens the radius. Accuracy 40 m gives 60 m; accuracy 20 m gives 30 m, so
        // 45 m is used; a null accuracy counts as 0 and also gives 45 m.
        val arrivalRadius = maxOf(LOCAL_ESCORT_ARRIVAL_RADIUS_METERS, (fix.accuracy ?: 0f) * 1.5)
        val speed = fix.speed ?: 0f
        // Moving away or going too fast resets the candidate, so the dwell timer restarts from the
        // next qualifying fix.
        if (distance > arrivalRadius || speed > LOCAL_ESCORT_ARRIVAL_MAX_SPEED_MPS) {
            store.mobileSiaEscortArrivalCandidateAt = 0L
            return false
        }
        val now = System.currentTimeMillis()
        val candidateAt = store.mobileSiaEscortArrivalCandidateAt
        // The first qualifying fix only starts the timer and never reports arrival by itself.
        if (candidateAt <= 0L) {
            store.mobileSiaEscortArrivalCandidateAt = now
            return false
        }
        // Example: candidate set at t; a call at t+15000 returns false, while a call at t+20000 or
        // later marks the session arrived.
        if (now - candidateAt < LOCAL_ESCORT_ARRIVAL_DWELL_MS) return false
        markLocalEscortArrived(escortSessionId)
        return true
    }

    private fun markLocalEscortArrived(escortSessionId: String) {
        // Idempotent per session, so repeated detections do not re-notify or rewrite the summary.
        if (store.mobileSiaEscortArrivedLocallyFor == escortSessionId) return
        store.mobileSiaEscortArrivedLocallyFor = escortSessionId
        store.mobileSiaEscortFallbackActiveFor = null
        store.mobileSiaEscortArrivalCandidateAt = 0L
        val summary = buildEscortCompletionSummary(store)
        store.escortCompletionSummaryJson = encodeEscortCompletionSummary(summary)
        val completionTitle = if (summary.destinationType == "VIGILANCE") "Vigilance terminee" else "Escorte terminee"
        val message = escortCompletionMessage(destinationType = summary.destinationType)
        appendAppHistory(
            store,
            "ESCORT_COMPLETED_LOCAL",
            "Arrivee locale detectee",
            "$message Synchronisation en attente.",
            HistorySessionRef.escort(escortSessionId, summary.destinationType, HistorySessionStage.LOCAL_ARRIVAL, summary.destinationLabel),
            summary.arrivedAt
        )
        EscortCompletionNotifier.notify(this, message, completionTitle)
        MobileInteractionBus.publishEscortCompleted(summary)
        updateNotification("Arrivee detectee - synchronisation en attente")
        // History, notification and bus updates happen before the server call, so the user sees
        // completion even while offline.
        syncLocalEscortArrival(escortSessionId)
    }

    private fun syncLocalEscortArrival(escortSessionId: String) {
        // Only one arrival report is in flight at a time; the flag is reset in the finally block
        // whatever the outcome.
        if (localEscortSyncInProgress) return
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        localEscortSyncInProgress = true
        scope.launch {
            var recorded = false
            try {
                recorded = SosApi(baseUrl).sendClientEvent(
                    mobileToken = token,
                    eventType = "ESCORT_COMPLETED_LOCAL",
                    title = "Arrivee locale detectee",
                    message = "Arrivee locale detectee - Telephone: synchronisation en cours.",
                    alertType = "ESCORT",
                    escortSessionId = escortSessionId
                )
            } finally {
                localEscortSyncInProgress = false
                // Escort state is cleared only if the server recorded the event and the same
                // session is still marked arrived. Otherwise the state stays, and the next
                // heartbeat call retries the sync.
                if (recorded && store.mobileSiaEscortArrivedLocallyFor == escortSessionId) {
                    store.clearEscortState()
                    SosFallbackGuard.stop(this@SosForegroundService)
                    updateNotification("Reseau Radio - En attente")
                }
            }
        }
    }

    private fun isEscortDeadlineExceeded(nowMillis: Long): Boolean {
        // A missing or unparseable deadline counts as not exceeded.
        val deadline = parseInstantMillis(store.escortSafetyDeadlineAt) ?: return false
        return nowMillis > deadline
    }

    private fun parseInstantMillis(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        // Tries the UTC "Z" ISO-8601 form first, then a form with an explicit offset; a string
        // that neither parser accepts yields null.
        return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
    }

    // Haversine great-circle distance in meters.
    private fun distanceMetersLocal(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Mean Earth radius. Example: a latitude difference of 0.001 degree is 1.745e-5 rad, a is
        // about 7.6e-11, and the result is about 111 m.
        val earthRadius = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2.0) * sin(dLng / 2.0)
        return earthRadius * 2.0 * asin(sqrt(a))
    }

    private fun sendEscortHeartbeat(escortSessionId: String) {
        // Once arrival is recorded locally, heartbeats for that session are replaced by another
        // attempt at the arrival report.
        if (store.mobileSiaEscortArrivedLocallyFor == escortSessionId) {
            syncLocalEscortArrival(escortSessionId)
            return
        }
        // At most one heartbeat is in flight; overlapping calls are dropped, not queued.
        if (escortHeartbeatJob?.isActive == true) return
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        // Failing battery or network probes do not block the heartbeat; they send null and
        // "INCONNU" instead.
        val battery = runCatching { batteryLevel() }.getOrNull()
        val network = runCatching { networkType() }.getOrDefault("INCONNU")
        val fix = getCriticalLocation().latestEscortFix()
        // No escort fix is reported as LOST, and the location-available flag sent below is then
        // false.
        val gpsReliability = fix?.reliability() ?: GpsReliability.LOST
        escortHeartbeatJob = scope.launch {
            try {
                // Wrapping the call turns network or parsing errors into a failure result, which
                // feeds the failure counters instead of escaping the coroutine.
                val result = runCatching {
                    SosApi(baseUrl).sendEscortHeartbeat(
                        token,
                        escortSessionId,
                        fix?.latitude,
                        fix?.longitude,
                        fix?.accuracy,
                        fix?.speed,
                        gpsReliability.name,
                        battery,
                        network,
                        gpsReliability != GpsReliability.LOST,
                        currentLocalHour(),
                        buildTerminalTelemetry()
                    )
                }
                result.onSuccess { handleEscortHeartbeatSuccess(it) }
                if (result.isFailure) handleEscortHeartbeatFailure(escortSessionId)
            } finally {
                // Clearing the job lets the next call start a new heartbeat even if this one
                // failed.
                escortHeartbeatJob = null
            }
        }
    }

    private fun handleEscortHeartbeatSuccess(result: EscortHeartbeatResult) {
        // A reply naming a different session is ignored entirely; a reply with no session id is
        // accepted.
        if (result.escortSessionId != null && result.escortSessionId != store.activeEscortId) return
        lastSuccessfulEscortHeartbeatAt = SystemClock.elapsedRealtime()
        firstFailedEscortHeartbeatAt = 0L
        consecutiveEscortHeartbeatFailures = 0
        consecutiveEscortHeartbeatSuccesses += 1
        // Captured before further processing, so the state handler knows whether fallback mode was
        // active before this success.
        val fallbackWasActive = store.mobileSiaEscortFallbackActiveFor != null
        applyEscortRisk(result, source = "heartbeat")
        // These server events end the session through the center-closed path and skip normal state
        // handling.
        if (result.events.contains("ADMIN_PURGED") || result.events.contains("CENTER_CLOSED_PENDING_SAFETY")) {
            handleCenterClosedPendingSafety("ESCORT")
            return
        }
        handleEscortHeartbeatState(result, fallbackWasActive)
    }

    private fun applyEscortRisk(result: EscortHeartbeatResult, source: String) {
        val escortSessionId = store.activeEscortId ?: return
        // Whether a check-in is required is resolved from the server's request and response
        // timestamps for the active session.
        val checkInRequired = MobileInteractionBus.resolveEscortCheckIn(
            escortSessionId,
            result.checkInRequired,
            result.checkInRequestedAt,
            result.checkInRespondedAt
        )
        store.escortTransportMode = result.transportMode
        store.escortRiskScore = result.riskScore
        store.escortRiskLevel = result.riskLevel
        MobileInteractionBus.publishEscortRisk(
            EscortRiskUpdate(result.transportMode, result.riskScore, result.riskLevel, checkInRequired)
        )
        when {
            // The check-in notification is shown only once and not while a response is being sent;
            // it is cancelled when the requirement goes away.
            checkInRequired && !checkInNotificationShown && !checkInResponseInProgress -> {
                Log.i("SosSafeCheck", "SafeCheck displayed via $source")
                showCheckInNotification()
            }
            !checkInRequired && checkInNotificationShown -> {
                checkInNotificationShown = false
                getSystemService(NotificationManager::class.java).cancel(CHECK_IN_NOTIFICATION_ID)
            }
        }
    }

}
