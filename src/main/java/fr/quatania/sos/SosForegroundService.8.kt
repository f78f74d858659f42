/*
 * Refines the SOS location in a single background run. It first checks a cached last-known fix and
 * then a high-accuracy fix, and sends each one to the server only if it beats the best fix so far.
 * sosLocationJob blocks concurrent runs and is cleared when the run finishes or
 * stopSosLocationRefinement is called.
 */
package fr.quatania.sos

import android.app.Service
import android.hardware.SensorEventListener
import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Part of the SOS foreground service: it starts, refines and stops the SOS
 * location search and sends the resulting GPS fixes to the server.
 */
class SosForegroundService : Service(), SensorEventListener {

    companion object

    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the scope's other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var store: SecureDeviceStore

    private var sosLocationJob: Job? = null

    private fun startSosLocationRefinement(eventId: String?, initialFix: CriticalLocationFix? = getCriticalLocation().peekRecentFix()) {
        // A blank event id, a run still in progress, or an active escort means no refinement
        // starts.
        if (eventId.isNullOrBlank() || sosLocationJob?.isActive == true) return
        if (store.activeEscortId != null) return

        // Missing server settings or token abort quietly, with nothing sent.
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return

        sosLocationJob = scope.launch {
            refreshForegroundForCurrentModes("Recherche GPS haute precision")
            val cachedFix = getCriticalLocation().loadRecentLastKnown()
            // Keep the cached fix only if it improves on the initial one
            val bestFix = if (cachedFix != null && cachedFix.isBetterThan(initialFix)) cachedFix else initialFix
            // The initial fix is never re-sent here; a send happens only when the cached fix
            // replaced it.
            if (bestFix != null && bestFix.isBetterThan(initialFix)) {
                sendSosLocationUpdate(baseUrl, token, eventId, bestFix)
            }
            val improvedFix = getCriticalLocation().collectHighAccuracyFix(currentBest = bestFix)
            // Comparing against bestFix means each send is a strict improvement on the previous
            // one.
            if (improvedFix != null && improvedFix.isBetterThan(bestFix)) {
                sendSosLocationUpdate(baseUrl, token, eventId, improvedFix)
            }
            // Cleared before the status refresh so that a later call can start a new run.
            sosLocationJob = null
            refreshForegroundForCurrentModes("SOS actif")
        }
    }

    private suspend fun sendSosLocationUpdate(baseUrl: String, token: String, eventId: String, fix: CriticalLocationFix) {
        // Network or server errors are swallowed, so that fix is simply not sent and nothing
        // retries.
        runCatching {
            SosApi(baseUrl).sendGps(
                token,
                eventId,
                fix.latitude,
                fix.longitude,
                fix.accuracy,
                fix.speed,
                fix.reliability().name,
                batteryLevel()
            )
        }.onSuccess { result ->
            if (setOf("ADMIN_PURGED", "CENTER_CLOSED_PENDING_SAFETY").contains(result.status)) {
                // Either closing status returned by the server hands control to the closure
                // handling.
                handleCenterClosedPendingSafety("SOS")
            }
        }
    }

    private fun stopSosLocationRefinement() {
        sosLocationJob?.cancel()
        // Clearing the job reference lets a later start call run again.
        sosLocationJob = null
    }
}
