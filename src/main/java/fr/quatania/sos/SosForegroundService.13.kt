/*
 * Keeps the phone in protection mode during an SOS event or escort: it turns accelerometer
 * readings into a movement level, reacts to escort heartbeat results and failures, sends check-in
 * answers, and switches between cloud and local fallback. Lasting state lives in
 * SecureDeviceStore, such as the active event and escort IDs, check due times and one-shot flags
 * saved per escort. In-memory fields hold heartbeat streak counters and one-shot guards. Heartbeat
 * results go to handleEscortHeartbeatState and failures to handleEscortHeartbeatFailure, and both
 * share the streak counters and localCommunicationLost. The foreground service type is rebuilt
 * from the active modes and granted permissions whenever those modes change.
 */
package fr.quatania.sos

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.ActivityCompat
import fr.quatania.sos.network.EscortHeartbeatResult
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sqrt

class SosForegroundService : Service(), SensorEventListener {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and
     * Dispatchers.Main runs coroutine callbacks on the main thread, where they update this class's
     * plain fields.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var store: SecureDeviceStore
    /**
     * Holds the last level computed in onSensorChanged, or "UNKNOWN" while no protection is
     * active.
     */
    private var movementStatus: String? = null
    private var lastShockAt: Long? = null

    private var sosLocationJob: Job? = null
    private var liveEventId: String? = null
    private var escortPolling = false
    private var checkInNotificationShown = false
    private var localCommunicationLost = false
    /**
     * The two timeout flags are one-shot guards, so the warning and the automatic live start fire
     * at most once per service instance; they are also saved per escort in the store.
     */
    private var timeoutWarningSent = false
    private var timeoutLiveStarted = false
    private var checkInResponseInProgress = false
    /**
     * Both timestamps use SystemClock.elapsedRealtime, a clock that wall-clock changes cannot
     * move; 0 means no value has been recorded.
     */
    private var firstFailedEscortHeartbeatAt = 0L
    private var lastSuccessfulEscortHeartbeatAt = 0L
    /**
     * Success and failure streaks reset each other: a failure zeroes the success count, and
     * recovery needs at least two successes in a row.
     */
    private var consecutiveEscortHeartbeatFailures = 0
    private var consecutiveEscortHeartbeatSuccesses = 0
    private var bluWakeLock: PowerManager.WakeLock? = null

    companion object

    override fun onSensorChanged(event: SensorEvent) {
        // Readings from other sensors, or with fewer than three axes, are ignored.
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER || event.values.size < 3) return
        // Acceleration magnitude expressed in g
        val g = sqrt(
            event.values[0] * event.values[0] +
                event.values[1] * event.values[1] +
                event.values[2] * event.values[2]
        ) / SensorManager.GRAVITY_EARTH
        // Delta measures distance from resting gravity in either direction, so free fall (g = 0.5)
        // and a push (g = 1.5) both give 0.5 and map to MODERATE.
        val delta = abs(g - 1f)
        // Checks run from strongest to weakest, so the first match wins; for example g = 3.0 is
        // SHOCK and also records the time, while g = 1.95 gives delta 0.95 and is HIGH.
        movementStatus = when {
            g >= 2.8f -> {
                lastShockAt = System.currentTimeMillis()
                "SHOCK"
            }
            delta >= 0.9f -> "HIGH"
            delta >= 0.35f -> "MODERATE"
            delta >= 0.10f -> "LOW"
            else -> "IMMOBILE"
        }
    }

    private fun isProtectionActive(): Boolean =
        store.activeEventId != null || store.activeEscortId != null

    private fun updateMovementSensorMonitoring() {
        // Unregistering first means repeated calls never leave the listener registered twice.
        sensorManager.unregisterListener(this)
        if (!isProtectionActive()) {
            movementStatus = "UNKNOWN"
            return
        }
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometer != null) {
            // On devices without an accelerometer no listener is registered, and movementStatus
            // keeps its last value.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    private fun startRequestedSiren(intent: Intent, eventId: String?) {
        if (eventId.isNullOrBlank()) return
        // The "siren_source" extra must match an enum entry name exactly; a missing or unknown
        // value starts no siren.
        val source = SosSirenSource.entries.firstOrNull { it.name == intent.getStringExtra("siren_source") }
        if (source != null) {
            startSosDeterrenceAudio(eventId, source)
        }
    }

    private fun handleEscortHeartbeatState(result: EscortHeartbeatResult, wasLocalFallbackActive: Boolean) {
        // Recovery needs two successful heartbeats in a row, so a single good reply after an
        // outage does not end local fallback.
        if ((localCommunicationLost || wasLocalFallbackActive || result.events.contains("ESCORT_NETWORK_RESTORED")) &&
            consecutiveEscortHeartbeatSuccesses >= 2
        ) {
            localCommunicationLost = false
            exitEscortSiaFallback("Connexion cloud retablie")
            updateNotification("Connexion retablie - retour securise actif")
            if (!wasLocalFallbackActive) MobileInteractionBus.publishEscortConnectivity(false)
        }
        // The warning fires only when the server reports between 1 and 30 seconds left; 0 or a
        // negative value skips it.
        if (!timeoutWarningSent && result.remainingSeconds in 1..30) {
            timeoutWarningSent = true
            store.setEscortTimeoutWarningSentFor(store.activeEscortId)
            vibrate(longArrayOf(0, 250, 180, 250, 180, 250))
            updateNotification("SOS automatique imminent")
        }
        // On ESCORT_TIMEOUT, live streaming and the siren start only if an SOS event ID already
        // exists; the timeout is marked as handled either way.
        if (!timeoutLiveStarted && result.events.contains("ESCORT_TIMEOUT")) {
            timeoutLiveStarted = true
            store.setEscortTimeoutLiveStartedFor(store.activeEscortId)
            val eventId = store.activeEventId
            if (!eventId.isNullOrBlank()) {
                updateNotification("SOS automatique - live audio/video actif")
                // A failure while writing history is caught so it cannot block the timeout
                // broadcast, the live stream or the siren.
                runCatching {
                    appendAppHistory(
                        store,
                        "SOS",
                        "SOS automatique déclenché",
                        "Délai d’escorte expiré.",
                        HistorySessionRef.sos(eventId, HistorySessionStage.SENT),
                    )
                }
                MobileInteractionBus.publishEscortTimeout(eventId)
                startLive(eventId)
                startSosDeterrenceAudio(eventId, SosSirenSource.ESCORT_TIMEOUT)
            }
        }
        if (result.sessionStatus == "CLOSED") {
            val escortId = store.activeEscortId
            // The summary is built only when none is stored yet, so repeated CLOSED heartbeats do
            // not add duplicate history entries or notifications.
            if (store.escortCompletionSummaryJson.isBlank()) {
                val summary = buildEscortCompletionSummary(store)
                store.escortCompletionSummaryJson = encodeEscortCompletionSummary(summary)
                val historyTitle = if (summary.destinationType == "VIGILANCE") "Vigilance terminee" else "Escorte terminee"
                val message = escortCompletionMessage(destinationType = summary.destinationType)
                appendAppHistory(
                    store,
                    "ESCORT_COMPLETED_OK",
                    historyTitle,
                    message,
                    escortId?.let {
                        HistorySessionRef.escort(
                            it,
                            summary.destinationType,
                            HistorySessionStage.FINISHED,
                            summary.destinationLabel,
                        )
                    }
                )
                EscortCompletionNotifier.notify(this, message, historyTitle)
                MobileInteractionBus.publishEscortCompleted(summary)
            }
            // Vigilance mode is read back from the stored JSON with a text match, so it also works
            // when an earlier heartbeat built the summary.
            val wasVigilance =
                store.escortCompletionSummaryJson.takeIf { it.isNotBlank() }
                    ?.contains("\"destination_type\":\"VIGILANCE\"") == true
            clearActiveEscortState(store)
            store.activeEventId = null
            stopEscortPolling()
            stopLive()
            MobileInteractionBus.clearEscortRisk()
            // If a Bluetooth button address is saved, the service keeps running to watch the
            // button; otherwise it stops itself.
            if (!store.bluButtonAddress.isNullOrBlank()) {
                updateNotification(
                    if (wasVigilance) "Vigilance terminee - bouton Bluetooth surveille"
                    else "Retour securise termine - bouton Bluetooth surveille"
                )
                startBluetoothMonitoring()
            } else {
                updateNotification(if (wasVigilance) "Vigilance terminee" else "Retour securise termine")
                stopSelf()
            }
        }
    }

    private fun respondToEscortCheckIn(needsHelp: Boolean) {
        // The in-progress flag stops double submission; both result branches clear it.
        if (checkInResponseInProgress) return
        // Without an escort, server URL or token, nothing is sent and no notification changes.
        val escortId = store.activeEscortId ?: return
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        checkInResponseInProgress = true
        checkInNotificationShown = false
        // Any notification with ID 8405 is cancelled at once, so it disappears even before the
        // server answers.
        getSystemService(NotificationManager::class.java).cancel(8405)
        updateNotification(if (needsHelp) "Transmission de la demande d'aide..." else "Transmission de votre confirmation...")
        scope.launch {
            AppContainer.escortRepository.submitCheckIn(
                baseUrl = baseUrl,
                token = token,
                escortSessionId = escortId,
                needsHelp = needsHelp,
            )
                .onSuccess {
                    checkInResponseInProgress = false
                    val text = if (needsHelp) {
                        "Aide demandee. Le centre a ete alerte."
                    } else {
                        "Vous allez bien confirme. Retour de l'escorte en cours."
                    }
                    appendAppHistory(
                        store,
                        "ESCORT_CHECK",
                        if (needsHelp) "Je ne me sens pas bien" else "Je vais bien",
                        text,
                        store.activeEscortId?.let { HistorySessionRef.escort(it, sessionStage = HistorySessionStage.PAUSED) },
                    )
                    MobileInteractionBus.publishEscortCheckAcknowledged(needsHelp, text)
                    updateNotification(text)
                }
                .onFailure { error ->
                    checkInResponseInProgress = false
                    val dueAt = store.escortCheckDueAt
                    // The fallback time is the earlier of one minute from now and 30 seconds after
                    // the current due time. For example, with now = 1,000,000 and dueAt =
                    // 1,010,000, it is min(1,060,000, 1,040,000) = 1,040,000; with no due time it
                    // is 1,060,000.
                    val autoSosAt = System.currentTimeMillis() + 60_000L
                    val fallbackAt = if (dueAt == null || dueAt <= 0L) {
                        autoSosAt
                    } else {
                        minOf(autoSosAt, dueAt + 30_000L)
                    }
                    AppContainer.safetyAlarmScheduler.scheduleEscortCheck(fallbackAt)
                    // The stored due time is replaced only if the URL, escort and due time are
                    // unchanged since the request began, so a newer session or reschedule is not
                    // overwritten. The alarm at fallbackAt is scheduled in either case.
                    if (store.apiBaseUrl == baseUrl && store.activeEscortId == escortId && store.escortCheckDueAt == dueAt) {
                        store.escortCheckDueAt = fallbackAt
                        store.escortCheckNoticeUntil = 0L
                    }
                    val message = error.message ?: "Connexion indisponible. L'alerte automatique reste surveillee."
                    updateNotification("$message L'alerte automatique reste surveillee.")
                }
        }
    }

    private fun handleCenterClosedPendingSafety(eventType: String) {
        // Saves the event type so a safety confirmation can be requested later, then stops the
        // siren, polling and live stream.
        store.setPendingSafetyConfirmationType(eventType)
        checkInNotificationShown = false
        getSystemService(NotificationManager::class.java).cancel(8405)
        MobileInteractionBus.clearEscortRisk()
        store.setActiveSirenKey(null)
        stopSosDeterrenceAudio()
        stopEscortPolling()
        stopLive()
        MobileInteractionBus.publishProtectionPurged(eventType)
        // With a paired Bluetooth button the service keeps monitoring it; otherwise it stays in
        // the foreground waiting for confirmation rather than stopping.
        if (!store.bluButtonAddress.isNullOrBlank()) {
            updateNotification("Traitement clôturé - bouton Bluetooth surveillé")
            startBluetoothMonitoring()
        } else {
            updateNotification("Traitement centre clôturé - confirmation de sécurité attendue")
        }
    }

    private fun foregroundServiceTypes(): Int {
        var types = 0
        // The location type applies only while escort polling or an SOS location job is running,
        // and either fine or coarse permission is enough.
        val locationActive = escortPolling || sosLocationJob?.isActive == true
        if (locationActive && listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ).any { ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
        ) {
            types = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        }
        if (
            !store.bluButtonAddress.isNullOrBlank() &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        ) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        }
        // Camera and microphone types require both permissions, unlike location.
        val hasCamera = listOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
        ).all { ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
        val liveActive = store.activeEscortId != null || store.activeEventId != null || liveEventId != null
        if (liveActive && hasCamera) {
            types = types or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        return types
    }

    /**
     * Used before the store may be set up, so isInitialized is checked before store is read;
     * otherwise it returns 0.
     */
    private fun initialForegroundServiceTypes(): Int =
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            this::store.isInitialized &&
            !store.bluButtonAddress.isNullOrBlank()
        ) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
            0
        }

    private fun prepareEscortMediaForeground() {
        refreshForegroundForCurrentModes("Escorte en cours — vous n’êtes pas seul")
    }

    private fun refreshForegroundForCurrentModes(message: String) {
        // Before Android 14 only the notification text changes, and the service types stay as they
        // were.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            updateNotification(message)
            return
        }
        // startForeground can throw if a type is not allowed at that moment; in that case only the
        // notification text is updated.
        val restarted = runCatching {
            val types = foregroundServiceTypes()
            // A result of 0 selects the overload without a types argument.
            if (types == 0) startForeground(84, notification(message))
            else startForeground(84, notification(message), types)
        }.isSuccess
        if (!restarted) updateNotification(message)
    }

    private fun vibrate(pattern: LongArray) {
        // Android 12 and later reach the vibrator through VibratorManager; older versions use the
        // deprecated direct service.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        if (!vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 plays the pattern once; the pattern alternates wait and vibrate
            // times in milliseconds.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(pattern, -1)
        }
    }

    private fun handleEscortHeartbeatFailure(escortSessionId: String) {
        // The first failure time is set only once per streak and is not updated by later failures.
        if (firstFailedEscortHeartbeatAt <= 0L) {
            firstFailedEscortHeartbeatAt = SystemClock.elapsedRealtime()
        }
        consecutiveEscortHeartbeatFailures += 1
        consecutiveEscortHeartbeatSuccesses = 0
        // While lastSuccessfulEscortHeartbeatAt is still 0, elapsed equals the time since boot, so
        // the 60-second condition is already met.
        val elapsed = SystemClock.elapsedRealtime() - lastSuccessfulEscortHeartbeatAt
        // Local fallback starts after at least four failures in a row and 60 seconds without a
        // successful heartbeat, and it starts only once until recovery.
        if (
            !localCommunicationLost &&
            consecutiveEscortHeartbeatFailures >= 4 &&
            elapsed >= 60_000L
        ) {
            localCommunicationLost = true
            updateNotification("Connexion cloud perdue - secours local actif")
            MobileInteractionBus.publishEscortConnectivity(
                true,
                "Connexion cloud perdue depuis 60 secondes. Reconnexion automatique en cours.",
            )
        }
        // Called after every failure, whether or not local fallback has just started.
        monitorEscortSiaFallback(escortSessionId)
    }

    private fun acquireBluWakeLock() {
        // Returns early while a lock is still held, so overlapping calls do not stack locks.
        if (bluWakeLock?.isHeld == true) return
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        bluWakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "FTD84::ShellyBlu",
        ).apply {
            // Without reference counting, one release frees the lock however many times it was
            // acquired, and acquire(15_000L) lets it lapse after 15 seconds on its own.
            setReferenceCounted(false)
            acquire(15_000L)
        }
    }

    private fun releaseBluWakeLock() {
        // The lock may have timed out already, so release runs only while it is held and inside
        // runCatching; the reference is cleared either way.
        runCatching { if (bluWakeLock?.isHeld == true) bluWakeLock?.release() }
        bluWakeLock = null
    }
}
