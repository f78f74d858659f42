/*
 * Runs as a foreground service that keeps SOS protection alive and watches for the BLU button.
 * onCreate sets up the store, the notification channel and foreground state first, then registers
 * a receiver for screen, unlock and Bluetooth adapter changes, and finally starts background loads
 * on the main coroutine scope. The receiver and the watchdog runnable both read the installed
 * button address from the store, and both restart scanning when the scanners they require are
 * idle. The coroutines, handler posts and broadcast callbacks all run on the main thread, so the
 * many mutable job, runnable and flag fields are shared without locking.
 */
package fr.quatania.sos

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import fr.quatania.sos.ble.safee.SafeeCaseForegroundService
import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonLockScreenAlert
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyBluAdvertisementParser
import fr.quatania.sos.bluetooth.ShellyBluBackgroundScanner
import fr.quatania.sos.bluetooth.ShellyBluPresenceTracker
import fr.quatania.sos.bluetooth.ShellyBluScanner
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.bluetooth.ShellyCompanionDevice
import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.location.GpsReliability
import fr.quatania.sos.network.EscortHeartbeatResult
import fr.quatania.sos.network.EscortRealtimeConnection
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.logMobileSiaAttempt
import fr.quatania.sos.network.respondEscortCheckIn
import fr.quatania.sos.network.sendEscortHeartbeat
import fr.quatania.sos.network.sendGps
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import fr.quatania.sos.sia.MobileSiaSender
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.webrtc.MobileWebRtcSession
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The class also listens for sensor events, and updateMovementSensorMonitoring runs at the end of
 * every start command, whatever the action was.
 */
/**
 * Foreground service running the live WebRTC session, the help-request closure, escort polling
 * and the Bluetooth button monitoring.
 */
/**
 * Part of the SOS foreground service: it starts, refines and stops the SOS
 * location search and sends the resulting GPS fixes to the server.
 */
class SosForegroundService : Service(), SensorEventListener {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. Dispatchers.Main
     * puts coroutine bodies on the same thread as the handler and the receiver.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal var terminalTelemetryJob: Job? = null
    /**
     * The main-looper handler runs delayed work such as the watchdog reposting itself.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The lazy delegates defer each lookup until first use. The location manager is first touched
     * in the coroutine launched at the end of onCreate.
     */
    private val criticalLocation by lazy { CriticalLocationManager.get(this) }
    private val deterrenceAudio by lazy { SosDeterrenceAudio(applicationContext) }
    private val sensorManager by lazy { getSystemService(SensorManager::class.java)!! }
    /**
     * lateinit, so any method that reads it before assignment throws; onDestroy is the one place
     * that checks isInitialized first.
     */
    internal lateinit var store: SecureDeviceStore
    internal var liveSession: MobileWebRtcSession? = null
    private var liveJob: Job? = null
    /**
     * Counts scheduled live retries; it is capped at 6 by scheduleLiveRetry and reset only by
     * stopLive.
     */
    internal var liveRetryAttempts = 0
    private var liveRetryRunnable: Runnable? = null
    private var sosLocationJob: Job? = null
    private var mobileSiaFallbackJob: Job? = null
    private var escortSnapshotJob: Job? = null
    private var escortFallbackSiaJob: Job? = null
    private var escortHeartbeatJob: Job? = null
    private var escortPollRunnable: Runnable? = null
    internal var escortPolling = false
    private var escortRealtime: EscortRealtimeConnection? = null
    internal var localEscortSyncInProgress = false
    internal var checkInNotificationShown = false
    internal var checkInResponseInProgress = false
    private var liveEventId: String? = null
    private var lastShockAt: Long? = null
    private var timeoutWarningSent = false
    private var timeoutLiveStarted = false
    private var bluScanner: ShellyBluScanner? = null
    private var bluBackgroundScanner: ShellyBluBackgroundScanner? = null
    private var bluCompanionBurstScanner: ShellyBluScanner? = null
    private var bluWakeLock: PowerManager.WakeLock? = null
    private var bluScreenOff = false
    private var bluActionInProgress = false
    private var externalSosInProgress = false
    private var consecutiveEscortHeartbeatFailures = 0
    private var consecutiveEscortHeartbeatSuccesses = 0
    private var firstFailedEscortHeartbeatAt = 0L
    private var lastSuccessfulEscortHeartbeatAt = 0L
    private var localCommunicationLost = false
    private var lastWebRtcDiagnosticAt = 0L
    private var lastWebRtcDiagnosticMessage: String? = null
    private var movementStatus = "UNKNOWN"
    // Keeps the BLU button monitoring in step with screen, unlock and Bluetooth adapter changes.
    private val bluSystemReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val bluStore = store
            // With no button address stored, every event is ignored, including the adapter turning
            // off.
            if (bluStore.bluButtonAddress.isNullOrBlank()) return
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    bluScreenOff = true
                    ShellyCompanionDevice.restartObserving(this@SosForegroundService, bluStore.bluButtonAddress)
                    // Monitoring restarts unless both scanners report scanning. For example, a
                    // running foreground scanner with a stopped background scanner still triggers
                    // a restart. Companion observation is restarted on every screen-off
                    // regardless.
                    val scannerActive = bluScanner?.isScanning == true && bluBackgroundScanner?.isScanning == true
                    if (!scannerActive) {
                        restartBluetoothMonitoring("ecran eteint")
                    }
                }
                Intent.ACTION_USER_PRESENT -> {
                    bluScreenOff = false
                    processPendingBluAdvertisement()
                    // After unlock the background scanner must always run, while the foreground
                    // scanner is required only while protection is active. So with protection
                    // inactive and the background scanner running, nothing restarts even if the
                    // foreground scanner is idle.
                    val scannerActive = bluBackgroundScanner?.isScanning == true &&
                        (!isProtectionActive() || bluScanner?.isScanning == true)
                    if (!scannerActive) {
                        scheduleBluetoothMonitoringRestart("deverrouillage", 0L)
                    }
                }
                Intent.ACTION_SCREEN_ON -> {
                    bluScreenOff = false
                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra yields ERROR, which matches no branch and is ignored.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    when (state) {
                        // STATE_ON waits BLU_ADAPTER_RESTART_DELAY_MS, 1500 ms, before restarting.
                        // TURNING_OFF and OFF stop the scanners at once, and TURNING_ON is
                        // ignored.
                        BluetoothAdapter.STATE_ON -> scheduleBluetoothMonitoringRestart("Bluetooth reactive", BLU_ADAPTER_RESTART_DELAY_MS)
                        BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> stopBluetoothScanners()
                    }
                }
            }
        }
    }
    // Periodically restarts the BLU scanners if either of them stopped.
    private val bluWatchdogRunnable = object : Runnable {
        override fun run() {
            val bluStore = store
            val installedAddress = bluStore.bluButtonAddress
            // Returning here skips the repost below, so the watchdog chain ends while no button is
            // installed.
            if (installedAddress.isNullOrBlank()) return
            // Any queued advertisement is handled before the scanner state is checked.
            processPendingBluAdvertisement()
            val backgroundActive = bluBackgroundScanner?.isScanning == true
            val foregroundActive = bluScanner?.isScanning == true
            // Unlike the unlock branch, the watchdog always requires both scanners, even when
            // protection is inactive.
            if (!backgroundActive || !foregroundActive) {
                restartBluetoothMonitoring("watchdog: scanner inactif")
            }
            // Reposts itself every BLU_WATCHDOG_INTERVAL_MS, 900000 ms or 15 minutes.
            handler.postDelayed(this, BLU_WATCHDOG_INTERVAL_MS)
        }
    }
    /**
     * Held in a field so one instance can be passed both to postDelayed and to removeCallbacks.
     */
    private val bluCompanionBurstStopRunnable = Runnable {
        stopCompanionCaptureBurst()
    }

    override fun onCreate() {
        super.onCreate()
        store = SecureDeviceStore(this)
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The receiver only reports changes made after it is registered, so the initial screen
        // state is read from isInteractive.
        bluScreenOff = !powerManager.isInteractive
        MobileWebRtcSession.prewarm(applicationContext)
        // Foreground notifications need an existing channel on Android 8 and later, so the channel
        // must exist before startForeground.
        createChannel()
        try {
            // From Android 14 the service types are passed explicitly. If
            // initialForegroundServiceTypes returns 0, the overload without types is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val types = initialForegroundServiceTypes()
                if (types != 0) {
                    // All three branches use notification ID 84, so any later update to that ID
                    // replaces the same notification.
                    startForeground(84, notification("Protection active"), types)
                } else {
                    startForeground(84, notification("Protection active"))
                }
            } else {
                startForeground(84, notification("Protection active"))
            }
        } catch (securityException: SecurityException) {
            stopSelf()
        } catch (illegalStateException: IllegalStateException) {
            stopSelf()
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        // RECEIVER_NOT_EXPORTED blocks broadcasts from other apps. The system broadcasts in this
        // filter are still delivered.
        ContextCompat.registerReceiver(this, bluSystemReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        SosServiceRestarter.scheduleWatchdog(this)
        // Each load runs in its own coroutine, so one blocking or failing does not hold up the
        // other under the supervisor job.
        scope.launch { criticalLocation.loadRecentLastKnown() }
        scope.launch { refreshMobileDeviceConfigForService() }
    }

    // ----------------------------------------
    /*
     * Routes each start intent, by its action, to SOS live sessions, sirens, escort polling and
     * external Bluetooth button monitoring, with all of them sharing state held in SecureDeviceStore.
     * Every call first handles any stored Bluetooth advertisement, then runs the action branch inside
     * a try, so a failure only changes the notification and stops escort polling. Afterwards,
     * telemetry, movement-sensor monitoring and the restart policy are worked out again from the store
     * rather than from the intent. As a result, a restart with a null intent resumes escort, live
     * session, siren or button monitoring from persisted state.
     */

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // The advertisement action handles its own payload, while every other action first
            // drains a leftover stored advertisement.
            if (intent?.action != ACTION_BLU_ADVERTISEMENT) {
                processPendingBluAdvertisement()
            }
            when (intent?.action) {
                ACTION_START_SOS -> {
                    val eventId = intent.getStringExtra("event_id") ?: store.activeEventId
                    // An SOS does more than a plain live start: it also starts location
                    // refinement, schedules the mobile SIA fallback and may start a siren.
                    startLive(eventId)
                    startSosLocationRefinement(eventId)
                    scheduleMobileSiaFallback(eventId, "Aucun ACK SIA principal apres delai fallback")
                    startRequestedSiren(intent, eventId)
                }

                ACTION_START_LIVE -> {
                    // With "force_live_restart" set, any existing session is stopped first;
                    // otherwise startLive receives the event id while a session may still exist.
                    if (intent.getBooleanExtra("force_live_restart", false)) {
                        stopLive()
                    }
                    val eventId = intent.getStringExtra("event_id") ?: store.activeEventId
                    startLive(eventId)
                    startRequestedSiren(intent, eventId)
                }

                ACTION_STOP_LIVE -> {
                    store.activeSirenKey = null
                    stopLive()
                    // Clearing the siren key stops a later null-intent restart from replaying the
                    // siren; the service stays up while escort polling or a stored button address
                    // remains.
                    if (!escortPolling && store.bluButtonAddress.isNullOrBlank()) {
                        stopSelf()
                    }
                }

                ACTION_SET_SPEAKER -> {
                    val enabled = intent.getBooleanExtra("speaker_enabled", true)
                    store.speakerphoneEnabled = enabled
                    liveSession?.setSpeakerphoneEnabled(enabled && !store.appSilentModeEnabled)
                    updateNotification(if (enabled) "Haut-parleur actif" else "Haut-parleur coupe")
                }

                ACTION_SET_APP_SILENT_MODE -> {
                    val enabled = intent.getBooleanExtra("app_silent_mode_enabled", false)
                    store.appSilentModeEnabled = enabled
                    if (enabled) {
                        store.activeSirenKey = null
                        stopSosDeterrenceAudio()
                    }
                    liveSession?.setAppAudioMuted(enabled)
                    liveSession?.setSpeakerphoneEnabled(store.speakerphoneEnabled && !enabled)
                    updateNotification(if (enabled) "Mode discret total actif" else "Sons application autorises")
                }

                ACTION_CHAT_MESSAGE -> {
                    val messageId = intent.getStringExtra("chat_message_id")
                    val text = intent.getStringExtra("chat_text")
                    // A message is forwarded only when both the id and the text are non-blank, and
                    // otherwise the intent is ignored without any notification.
                    if (!messageId.isNullOrBlank() && !text.isNullOrBlank()) {
                        liveSession?.sendChatMessage(messageId, text)
                        updateNotification("Message tchat envoye")
                    }
                }

                ACTION_CAN_SPEAK_RESPONSE -> {
                    val speakRequestId = intent.getStringExtra("speak_request_id")
                    val canSpeak = intent.getBooleanExtra("can_speak", false)
                    if (!speakRequestId.isNullOrBlank()) {
                        liveSession?.sendCanSpeakResponse(speakRequestId, canSpeak)
                        updateNotification(if (canSpeak) "Reponse envoyee: peut parler" else "Reponse envoyee: ne peut pas parler")
                    }
                }

                ACTION_REFRESH_AUDIO -> {
                    // Stop a running siren whose source is no longer allowed to play.
                    activeSiren()?.let { (_, source) ->
                        if (!store.canPlaySiren(source)) {
                            store.activeSirenKey = null
                            stopSosDeterrenceAudio()
                        }
                    }
                    // The stored volume is a percentage and the session takes a fraction, so 80
                    // becomes 0.8.
                    liveSession?.setOperatorVolume(store.operatorVolumePercent / 100.0)
                }

                // The same intent either starts or stops monitoring, depending on the
                // external-button setting, so a stale start cannot revive a disabled button.
                ACTION_START_BLU_MONITOR ->
                    if (store.isShellyExternalButtonEnabled) startBluetoothMonitoring() else stopBluetoothMonitoring()

                ACTION_RESTART_BLU_MONITOR ->
                    if (store.isShellyExternalButtonEnabled) restartBluetoothMonitoring("demande systeme") else stopBluetoothMonitoring()

                ACTION_STOP_BLU_MONITOR -> {
                    SosServiceRestarter.cancel(this)
                    stopBluetoothMonitoring()
                    // Stopping is requested only when neither escort polling nor a live session
                    // still needs the service.
                    if (!escortPolling && liveSession == null) {
                        stopSelf()
                    }
                }

                ACTION_BLU_COMPANION_APPEARED -> {
                    if (store.isShellyExternalButtonEnabled) {
                        handleCompanionDeviceAppeared(intent.getStringExtra("blu_address"))
                    }
                }

                ACTION_BLU_SCAN_RESULT ->
                    if (store.isShellyExternalButtonEnabled) processBluScanPendingIntent(intent)

                ACTION_BLU_ADVERTISEMENT ->
                    if (
                        store.isShellyExternalButtonEnabled &&
                        processBluAdvertisementIntent(intent)
                    ) {
                        store.clearPendingBluAdvertisement()
                    }

                ACTION_TRIGGER_EXTERNAL_SOS ->
                    triggerExternalSos(
                        source = intent.getStringExtra("external_source") ?: "external_button",
                        displayName = intent.getStringExtra("external_label") ?: "bouton externe",
                        historyTitle = intent.getStringExtra("external_history_type") ?: "EXTERNAL_BUTTON",
                        startSoundAndVibration = intent.getBooleanExtra(
                            "deterrence_audio",
                            store.canPlaySiren(SosSirenSource.BLUETOOTH)
                        )
                    )

                // While an ESCORT safety confirmation is pending this branch does nothing, so
                // escort polling cannot resume before confirmation.
                ACTION_START_ESCORT -> if (store.pendingSafetyConfirmationType == "ESCORT") Unit else startEscortPolling(
                    intent.getStringExtra("escort_session_id") ?: store.activeEscortId
                )
                ACTION_ESCORT_CHECK_IN_OK -> respondToEscortCheckIn(false)
                ACTION_ESCORT_CHECK_IN_HELP -> respondToEscortCheckIn(true)
                ACTION_STOP_ESCORT -> stopEscortWithFinalHeartbeat()
                else -> {
                    // Missing or unknown action: resume whatever the store still holds.
                    if (!store.bluButtonAddress.isNullOrBlank()) {
                        startBluetoothMonitoring()
                    }
                    // Once a safety confirmation is pending, only a notice is shown, and both the
                    // escort resume and the live resume below are skipped.
                    if (store.pendingSafetyConfirmationType != null) {
                        updateNotification("Traitement centre clôturé - confirmation de sécurité attendue")
                    }
                    if (store.pendingSafetyConfirmationType == null) {
                        store.activeEscortId?.let { startEscortPolling(it) }
                    }
                    if (
                        store.activeEscortId == null &&
                        store.pendingSafetyConfirmationType == null
                    ) {
                        // The help-request event is used as a fallback only while the help flow is
                        // ASSISTANCE_ACTIVE; in any other state, no live session resumes.
                        val eventId = store.activeEventId ?: store.helpRequestEventId?.takeIf {
                            store.helpFlowState == HelpFlowState.ASSISTANCE_ACTIVE
                        }
                        if (eventId != null) {
                            startLive(eventId)
                            scheduleMobileSiaFallback(eventId, "Reprise service: ACK SIA principal absent")
                        }
                    }
                }
            }
            // Only a system restart with a null intent, and no pending confirmation, replays the
            // persisted siren for its event and source.
            if (intent == null && store.pendingSafetyConfirmationType == null) {
                activeSiren()?.let { (eventId, source) ->
                    startSosDeterrenceAudio(eventId, source)
                }
            }
        } catch (error: Exception) {
            updateNotification("Protection suspendue: ${error.message ?: "erreur locale"}")
            stopEscortPolling()
            // After a failure, the service stops only when no live session is running and no
            // button address is stored.
            if (liveSession == null && store.bluButtonAddress.isNullOrBlank()) {
                stopSelf()
            }
        }
        // This code runs after the try, so it also runs after a failure; telemetry stays on while
        // any of the active event, the escort or a button address exists.
        if (store.activeEventId != null || store.activeEscortId != null || !store.bluButtonAddress.isNullOrBlank()) {
            startTerminalTelemetry()
        } else {
            stopTerminalTelemetry()
        }
        updateMovementSensorMonitoring()
        // The checks are made in order: no pending confirmation with an escort or an active event
        // gives STICKY, an ASSISTANCE_ACTIVE help event gives STICKY, and otherwise the result is
        // NOT_STICKY only when the button address is blank. For example, a pending confirmation
        // with no help event and a stored address still gives STICKY.
        return if (store.pendingSafetyConfirmationType == null && store.activeEscortId != null) START_STICKY else if (store.pendingSafetyConfirmationType == null && store.activeEventId != null) START_STICKY else if (store.helpRequestEventId != null && store.helpFlowState == HelpFlowState.ASSISTANCE_ACTIVE) START_STICKY else if (store.bluButtonAddress.isNullOrBlank()) START_NOT_STICKY else START_STICKY
    }

    // ----------------------------------------
    /*
     * Runs the live WebRTC session, help-request closure and escort polling from one service whose
     * state is touched only on the main thread: the coroutine scope uses Dispatchers.Main and the
     * handler posts to the main looper, so the plain fields need no locking. startLive launches one
     * session job, scheduleLiveRetry re-enters startLive after a growing delay, and stopLive tears all
     * of it down. startEscortPolling resets the heartbeat counters, opens the realtime link and starts
     * a self-reposting 15 s tick, which stopEscortPolling cancels. onDestroy runs every stop routine
     * before cancelling the scope.
     */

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
            runCatching {
                startForeground(
                    84,
                    notification("Live audio/video en cours"),
                    foregroundServiceTypes,
                )
            }
                .onFailure { error ->
                    Log.w("SosWebRtc", "Promotion foreground live impossible event=$eventId: ${error.message}", error)
                    updateNotification("Live WebRTC: permissions service a verifier")
                }
        } else {
            updateNotification("Live audio/video en cours")
        }
        liveJob = scope.launch {
            startLiveWebRtc(apiBaseUrl, mobileToken, eventId)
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
        if (liveRetryAttempts >= LIVE_RETRY_MAX_ATTEMPTS) {
            updateNotification("Live WebRTC indisponible - nouvel essai manuel requis")
            return
        }
        liveRetryAttempts += 1
        // Linear back-off capped at 10 s: attempt 1 waits 2000 ms, attempt 3 waits 6000 ms, and
        // attempts 5 and 6 wait 10000 ms (6 would give 12000). A seventh call is refused above.
        val delayMs = (LIVE_RETRY_BASE_DELAY_MS * liveRetryAttempts).coerceAtMost(LIVE_RETRY_MAX_DELAY_MS)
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
        if (message == lastWebRtcDiagnosticMessage && now - lastWebRtcDiagnosticAt < WEBRTC_DIAGNOSTIC_DEBOUNCE_MS) return
        lastWebRtcDiagnosticMessage = message
        lastWebRtcDiagnosticAt = now
        // The throttle state is already updated here, so a message dropped for missing credentials
        // still starts the 30 s window.
        val apiBaseUrl = store.apiBaseUrl ?: return
        val mobileToken = store.mobileToken ?: return
        scope.launch {
            reportWebRtcDiagnostic(apiBaseUrl, mobileToken, eventId, message)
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
                handler.postDelayed(this, ESCORT_POLL_INTERVAL_MS)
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
        getSystemService(NotificationManager::class.java)!!.cancel(CHECK_IN_NOTIFICATION_ID)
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

    // ----------------------------------------
    /*
     * Runs two kinds of background monitoring: an escort realtime link and Bluetooth watching of one
     * external button. The escort path opens a websocket built from stored event, URL and token
     * values, starts a snapshot loop each time the socket opens, and applies risk results only while
     * polling is on. The Bluetooth path combines companion-device observation, a foreground scanner, a
     * background scanner and a watchdog; a companion presence event adds a 12-second burst scan. All
     * fields are used from the main thread, through the handler and the Main-dispatched scope, and
     * both lateinit runnables must be assigned before any monitoring call.
     */

    /**
     * If the event id, URL or token is missing, this returns before closing anything, so an
     * existing connection is left open.
     */
    private fun startEscortRealtime(activeEscortId: String) {
        val eventId = store.activeEventId ?: return
        val apiUrl = store.apiBaseUrl ?: return
        val mobileToken = store.mobileToken ?: return
        val api = SosApi(apiUrl)
        // The old socket is closed before it is replaced, so the service holds at most one
        // connection.
        escortRealtime?.close()
        escortRealtime = EscortRealtimeConnection(
            url = api.mobileWebSocketUrl(eventId, mobileToken),
            eventId = eventId,
            escortSessionId = activeEscortId,
            schedule = { task, delayMs -> handler.postDelayed(task, delayMs) },
            cancelScheduled = RemoveCallbacksReference(handler),
            onConnected = {
                escortSnapshotJob?.cancel()
                escortSnapshotJob = scope.launch {
                    // The earlier snapshot job was cancelled just above, so each reopen leaves
                    // only one loop running.
                    reconnectEscortIfActive(activeEscortId, api, mobileToken)
                }
            },
            onUpdate = { result ->
                if (escortPolling && store.activeEscortId == activeEscortId) {
                    // Both checks are needed because a callback from an older connection can still
                    // arrive after the stored escort id has changed.
                    applyEscortRisk(result, "realtime")
                }
            },
        ).also { it.connect() }
    }

    /**
     * A heartbeat is sent only for a non-blank escort id; both branches then stop polling in the
     * same way.
     */
    private fun stopEscortWithFinalHeartbeat() {
        val activeEscortId = store.activeEscortId
        if (!activeEscortId.isNullOrBlank()) {
            // Polling stops first, since stopping it cancels the heartbeat in flight.
            stopEscortPolling()
            sendEscortHeartbeat(activeEscortId)
            val finalHeartbeat = escortHeartbeatJob
            // The service stays alive until the final heartbeat has brought the centre's answer, and
            // while an escort, a live session or a configured button still needs it.
            scope.launch {
                finalHeartbeat?.join()
                if (!escortPolling && liveSession == null && store.bluButtonAddress.isNullOrBlank()) stopSelf()
            }
        } else {
            stopEscortPolling()
            if (liveSession == null && store.bluButtonAddress.isNullOrBlank()) stopSelf()
        }
    }

    private fun startBluetoothMonitoring() {
        // Turning the setting off removes everything, including the pending watchdog.
        if (!store.isShellyExternalButtonEnabled) {
            stopBluetoothMonitoring()
            return
        }
        // When the button is enabled but has no address, nothing is started and nothing is
        // stopped.
        if (store.bluButtonAddress.isNullOrBlank()) return
        ShellyCompanionDevice.startObserving(this, store.bluButtonAddress)
        scheduleBluWatchdog()
        // A scanner that is already running is kept; a new one is created only when none is
        // scanning.
        if (bluScanner?.isScanning != true) {
            ShellyBluScanner(
                context = applicationContext,
                onAdvertisement = { advertisement ->
                    handleBluAdvertisement(advertisement)
                    if (advertisement.buttonPress != null) {
                        // The lock-screen alert fires only for advertisements that carry a button
                        // press.
                        BluButtonLockScreenAlert.notifyOnce(this@SosForegroundService, advertisement)
                    }
                },
                onError = { message -> updateNotification(message) },
                scanFilters = ShellyBluScanner.bthomeScanFilters(store.bluButtonAddress),
                scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY,
            ).also { bluScanner = it }.start()
        }
        // Called every time, because it returns early when the background scanner is already
        // scanning.
        startBackgroundBluetoothScanner()
        // The notification changes only if at least one of the two scanners actually started.
        if (bluScanner?.isScanning == true || bluBackgroundScanner?.isScanning == true) {
            updateNotification("Bouton Bluetooth surveille")
        }
    }

    private fun handleCompanionDeviceAppeared(deviceAddress: String?) {
        val shellyAddress = store.bluButtonAddress ?: return
        // Addresses are compared without case, and events from any other device are ignored.
        if (deviceAddress.isNullOrBlank() || !deviceAddress.equals(shellyAddress, ignoreCase = true)) return

        Log.i("ShellyBluService", "Presence compagnon Shelly: capture BTHome reactive temporaire")
        acquireBluWakeLock()
        startCompanionCaptureBurst()
        // After 100 ms the background scanner is rebuilt from scratch, even if it was running.
        handler.postDelayed({
            bluBackgroundScanner?.stop()
            bluBackgroundScanner = null
            startBackgroundBluetoothScanner()
        }, BLU_COMPANION_SCAN_RESTART_DELAY_MS)
    }

    private fun startCompanionCaptureBurst() {
        // The pending stop is removed first, so a repeated presence event extends the burst to 12
        // s from the latest event.
        handler.removeCallbacks(bluCompanionBurstStopRunnable)
        if (bluCompanionBurstScanner?.isScanning != true) {
            val started = ShellyBluScanner(
                context = applicationContext,
                onAdvertisement = { advertisement ->
                    handleBluAdvertisement(advertisement)
                    if (advertisement.buttonPress != null) {
                        BluButtonLockScreenAlert.notifyOnce(this@SosForegroundService, advertisement)
                        // The first press ends the burst early, which cancels the stop timer and
                        // releases the wake lock.
                        stopCompanionCaptureBurst()
                    }
                },
                onError = CompanionCaptureMessageLogger,
                scanFilters = ShellyBluScanner.bthomeScanFilters(store.bluButtonAddress),
                scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY,
            ).also { bluCompanionBurstScanner = it }.start()
            // Clearing the field on a failed start lets the next presence event try again.
            if (!started) {
                bluCompanionBurstScanner = null
            }
        }
        // The stop is posted even when the scan failed to start, so the stop runnable still runs
        // after 12 s.
        handler.postDelayed(bluCompanionBurstStopRunnable, BLU_COMPANION_BURST_DURATION_MS)
    }

    private fun stopCompanionCaptureBurst() {
        handler.removeCallbacks(bluCompanionBurstStopRunnable)
        bluCompanionBurstScanner?.stop()
        bluCompanionBurstScanner = null
        releaseBluWakeLock()
    }

    private fun startBackgroundBluetoothScanner() {
        if (bluBackgroundScanner?.isScanning == true) return
        // Each status message goes to the notification and is also published with the stored
        // last-detected time and battery level.
        ShellyBluBackgroundScanner(
            context = applicationContext,
            deviceAddress = store.bluButtonAddress,
            onError = { message ->
                updateNotification(message)
                MobileInteractionBus.publishBluButton(
                    BluButtonUpdate(
                        detectedAt = store.bluButtonLastDetectedAt,
                        battery = store.bluButtonBattery,
                        message = message,
                    ),
                )
            },
        ).also { bluBackgroundScanner = it }.start()
    }

    /**
     * Forces a new background scanner, unlike startBackgroundBluetoothScanner, which keeps a
     * running one.
     */
    private fun restartBackgroundBluetoothScanAfterScreenOff() {
        if (store.bluButtonAddress.isNullOrBlank()) return
        Log.i("ShellyBluService", "Rearmement PendingIntent BLE apres extinction")
        bluBackgroundScanner?.stop()
        bluBackgroundScanner = null
        startBackgroundBluetoothScanner()
    }

    private fun scheduleBluetoothMonitoringRestart(reason: String, delayMs: Long) {
        handler.postDelayed({ restartBluetoothMonitoring(reason) }, delayMs)
    }

    /**
     * This does nothing without an address; if the button setting is off, the following start
     * tears everything down.
     */
    private fun restartBluetoothMonitoring(reason: String) {
        if (store.bluButtonAddress.isNullOrBlank()) return
        Log.i("ShellyBluService", "Rearmement surveillance BLE: $reason")
        stopBluetoothScanners()
        startBluetoothMonitoring()
    }

    /**
     * Removing the callback first keeps a single pending watchdog, and each start pushes it 15 ×
     * 60 000 = 900 000 ms later.
     */
    private fun scheduleBluWatchdog() {
        handler.removeCallbacks(bluWatchdogRunnable)
        handler.postDelayed(bluWatchdogRunnable, BLU_WATCHDOG_INTERVAL_MS)
    }

    private fun stopBluetoothScanners() {
        bluScanner?.stop()
        bluScanner = null
        // This also releases the wake lock through the burst stop.
        stopCompanionCaptureBurst()
        bluBackgroundScanner?.stop()
        bluBackgroundScanner = null
    }

    private fun stopBluetoothMonitoring() {
        handler.removeCallbacks(bluWatchdogRunnable)
        stopBluetoothScanners()
        releaseBluWakeLock()
    }

    /**
     * Returns true only if the intent holds an address and service data, the data parses, and the
     * address matches the stored button; a missing RSSI is passed as Int.MIN_VALUE.
     */
    private fun processBluAdvertisementIntent(intent: Intent): Boolean {
        val targetAddress = store.bluButtonAddress ?: return false
        // The address is uppercased before parsing, and the match below ignores case anyway.
        val address = intent.getStringExtra("blu_address")?.uppercase() ?: return false
        val advertisement = ShellyBluAdvertisementParser.parse(
            address = address,
            name = intent.getStringExtra("blu_name"),
            rssi = intent.getIntExtra("blu_rssi", Int.MIN_VALUE),
            serviceData = intent.getByteArrayExtra("blu_service_data") ?: return false,
        ) ?: return false
        if (!advertisement.address.equals(targetAddress, ignoreCase = true)) return false
        handleBluAdvertisement(advertisement)
        return true
    }

    private fun processBluScanPendingIntent(intent: Intent) {
        val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
        if (errorCode != 0) {
            Log.e("ShellyBluService", "Erreur scan BLE direct service: $errorCode")
            scheduleBluetoothMonitoringRestart("erreur scan $errorCode", 1_500L)
            return
        }

        val results = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                ScanResult::class.java
            ).orEmpty()
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT).orEmpty()
        }

        Log.i("ShellyBluService", "Reception BLE directe service: ${results.size} resultat(s)")

        results.forEach { result ->
            val scanRecord = result.scanRecord ?: return@forEach
            val serviceData = scanRecord.getServiceData(ShellyBluScanner.BTHOME_SERVICE_UUID) ?: return@forEach

            val deviceName = runCatching { result.device.name }
                .getOrNull()
                ?: scanRecord.deviceName

            val advertisement = ShellyBluAdvertisementParser.parse(
                address = result.device.address,
                name = deviceName,
                rssi = result.rssi,
                serviceData = serviceData
            ) ?: return@forEach

            if (!advertisement.address.equals(store.bluButtonAddress, ignoreCase = true)) return@forEach

            if (advertisement.buttonPress != null) {
                store.savePendingBluAdvertisement(
                    address = advertisement.address,
                    name = deviceName,
                    rssi = result.rssi,
                    serviceData = serviceData,
                    detectedAt = advertisement.detectedAt
                )
            }

            handleBluAdvertisement(advertisement)

            if (advertisement.buttonPress != null) {
                store.clearPendingBluAdvertisement()
                BluButtonLockScreenAlert.notifyOnce(this, advertisement)
            }
        }
    }

    private fun processPendingBluAdvertisement() {
        val pending = store.pendingBluAdvertisement() ?: return

        if (pending.detectedAt <= 0L || System.currentTimeMillis() - pending.detectedAt > BLU_PENDING_ADVERTISEMENT_MAX_AGE_MS) {
            store.clearPendingBluAdvertisement()
            return
        }

        val configuredAddress = store.bluButtonAddress
        if (configuredAddress.isNullOrBlank() || !pending.address.equals(configuredAddress, ignoreCase = true)) {
            store.clearPendingBluAdvertisement()
            return
        }

        val advertisement = ShellyBluAdvertisementParser.parse(
            address = pending.address,
            name = pending.name,
            rssi = pending.rssi,
            serviceData = pending.serviceData,
            detectedAt = pending.detectedAt
        )
        store.clearPendingBluAdvertisement()

        if (advertisement?.buttonPress != null) {
            handleBluAdvertisement(advertisement)
        }
    }

    private fun handleBluAdvertisement(advertisement: ShellyBluAdvertisement) {
        if (!store.isShellyExternalButtonEnabled) return
        if (!advertisement.address.equals(store.bluButtonAddress, ignoreCase = true)) return

        // On enregistre la presence radio avant de traiter l'appui.
        val presenceUpdate = if (ShellyBluPresenceTracker.shouldRecord(store.bluBeaconEnabled, advertisement)) {
            ShellyBluPresenceTracker.record(store, advertisement)
        } else {
            null
        }

        if (advertisement.buttonPress == null) {
            if (store.bluBeaconEnabled
                && presenceUpdate?.isNewPacket == true
            ) {
                Log.d(
                    "ShellyBluService",
                    "Heartbeat BTHome packetId=${advertisement.packetId} rssi=${presenceUpdate.smoothedRssi} intervalMs=${presenceUpdate.intervalMs}"
                )
                MobileInteractionBus.publishBluButton(
                    BluButtonUpdate(
                        detectedAt = advertisement.detectedAt,
                        battery = store.bluButtonBattery,
                        message = "Presence Beacon Shelly actualisee",
                        action = "BEACON_PRESENCE"
                    )
                )
            }
            return
        }
        if (!advertisement.encrypted) {
            val configuredPacket = store.bluButtonLastPacketId
            val currentPacket = advertisement.packetId
            if (currentPacket != null && currentPacket == configuredPacket) return

            if (currentPacket != null) {
                store.bluButtonLastPacketId = currentPacket
            }
            store.bluButtonLastActionAt = advertisement.detectedAt

            val press = advertisement.buttonPress
            val actionConfig = store.getBluButtonActionConfig(press)
            Log.i("ShellyBluService", "Traitement appui BTHome press=$press packetId=$currentPacket action=${actionConfig.action}")

            when (actionConfig.action) {
                BluButtonAction.NONE -> {
                    updateNotification("${pressLabel(press)} detecte - aucune action configuree")
                    vibrate(longArrayOf(0L, 120L, 100L, 120L))
                    BluButtonLockScreenAlert.notifyActionResult(this, "Bouton reçu", "${pressLabel(press)} : aucune action configurée.")
                }

                BluButtonAction.SOS -> {
                    vibrate(longArrayOf(0L, 180L, 100L, 180L))
                    appendAppHistory(store, "BLUETOOTH", "${pressLabel(press)} Bluetooth", "Action SOS demandee.")
                    triggerSosFromBlu(press)
                }

                BluButtonAction.ESCORT -> {
                    vibrate(longArrayOf(0L, 180L, 100L, 180L))
                    appendAppHistory(store, "BLUETOOTH", "${pressLabel(press)} Bluetooth", "Action retour securise demandee.")
                    startFavoriteEscortFromBlu(actionConfig.favoriteId, press)
                }

                BluButtonAction.VIGILANCE_30 -> {
                    vibrate(longArrayOf(0L, 180L, 100L, 180L))
                    appendAppHistory(store, "BLUETOOTH", "${pressLabel(press)} Bluetooth", "Action vigilance 30 min demandee.")
                    startVigilanceEscortFromBlu(press)
                }

                else -> Unit
            }
        }
    }

    private fun triggerSosFromBlu(press: ShellyButtonPress) {
        if (bluActionInProgress) return
        if (store.activeEventId != null && store.activeEscortId == null) {
            publishBluAction("SOS deja actif", "SOS_ALREADY_ACTIVE")
            BluButtonLockScreenAlert.notifyActionResult(this, "SOS déjà actif", "L'alerte en cours est déjà transmise au centre.")
            return
        }
        bluActionInProgress = true
        updateNotification("Bouton Bluetooth: envoi SOS")
        executeBluSos(
            initialFix = criticalLocation.peekRecentFix(),
            press = press
        )
    }

    // ----------------------------------------
    /*
     * Raises and tracks SOS alerts from a Bluetooth button and from external alarm sources inside a
     * long-running service. Each path builds a ProtectionWorkflow over the shared SecureDeviceStore
     * and sends the SOS with the latest location fix. The event id it returns then drives live
     * tracking, location refinement, a delayed mobile fallback and optional deterrence audio. If
     * sending fails, an immediate mobile fallback is tried and the failure is reported to the
     * notification and to listeners. Two busy flags stop each path from overlapping itself, and each
     * is cleared in a finally block when its coroutine ends.
     */

    private fun executeBluSos(initialFix: CriticalLocationFix?, press: ShellyButtonPress) {
        scope.launch {
            try {
                val workflow = ProtectionWorkflow(store)
                // A null fix sends null coordinates and reports the quality as LOST. Any exception
                // here skips every follow-up step and goes straight to the catch branch.
                val result = workflow.triggerSos(
                    latitude = initialFix?.latitude,
                    longitude = initialFix?.longitude,
                    accuracy = initialFix?.accuracy,
                    gpsReliability = (initialFix?.reliability() ?: GpsReliability.LOST).name,
                    battery = batteryLevel()
                )
                vibrate(longArrayOf(0, 500))
                // The live session, refinement, fallback timer and audio all use the event id
                // returned by triggerSos, so they can only start after it succeeds.
                startLive(result.eventId)
                startSosLocationRefinement(eventId = result.eventId, initialFix = initialFix)
                scheduleMobileSiaFallback(
                    eventId = result.eventId,
                    reason = "SOS Bluetooth sans ACK SIA principal apres delai fallback"
                )
                startSosDeterrenceAudio(result.eventId, SosSirenSource.BLUETOOTH)
                updateNotification("SOS Bluetooth transmis - live actif")
                BluButtonLockScreenAlert.notifyActionResult(
                    context = this@SosForegroundService,
                    title = "SOS transmis",
                    text = "L'alerte est active et le centre a été informé."
                )
                publishBluAction("SOS declenche par ${pressLabel(press).lowercase()}", "SOS_TRIGGERED")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exc: Exception) {
                updateNotification("Echec SOS Bluetooth: ${exc.message}")
                // The fallback is wrapped so that its own failure cannot stop the result alert and
                // failure event below.
                runCatching {
                    sendImmediateMobileSiaFallback(
                        reason = "Echec SOS Bluetooth principal: ${exc.message ?: "backend indisponible"}",
                        initialFix = initialFix
                    )
                }
                BluButtonLockScreenAlert.notifyActionResult(
                    context = this@SosForegroundService,
                    title = "Échec SOS",
                    text = exc.message ?: "L'alerte n'a pas pu être transmise."
                )
                publishBluAction("Echec SOS Bluetooth: ${exc.message}", "SOS_FAILED")
            } finally {
                bluActionInProgress = false
            }
        }
    }

    private fun triggerExternalSos(
        source: String,
        displayName: String,
        historyTitle: String,
        startSoundAndVibration: Boolean
    ) {
        if (externalSosInProgress) return
        // Example: with active event E1 and no active escort, a repeated alarm re-arms live
        // tracking for E1 and returns. With an escort active, this branch is skipped and a new SOS
        // is raised.
        val existingEventId = store.activeEventId
        // An SOS is already running: refresh its live session instead of raising a second one.
        if (existingEventId != null && store.activeEscortId == null) {
            appendAppHistory(
                store = store,
                type = historyTitle,
                summary = "Alarm_ON recu pendant SOS actif",
                payload = "Aucun second SOS lance."
            )
            // All three restart steps share one runCatching, so a failure in startLive also skips
            // refinement and fallback scheduling. That failure is only recorded in the history.
            runCatching {
                startLive(existingEventId)
                startSosLocationRefinement(existingEventId)
                scheduleMobileSiaFallback(
                    eventId = existingEventId,
                    reason = "SOS $displayName deja actif sans ACK SIA principal apres delai fallback"
                )
            }.onFailure { exc ->
                appendAppHistory(
                    store = store,
                    type = historyTitle,
                    summary = "Relance live $displayName impossible",
                    payload = exc.message.orEmpty()
                )
            }
            publishExternalSosAction(
                source,
                "Alarm_ON recu pendant SOS actif - live verifie",
                "SOS_ALREADY_ACTIVE",
                existingEventId
            )
            updateNotification("SOS deja actif - live verifie")
            return
        }

        // Set before launching, so a second trigger that arrives while this SOS is in flight
        // returns at the first check.
        externalSosInProgress = true
        // The fix is read once and reused for both the SOS and any immediate fallback, so both
        // report the same position.
        val initialFix = criticalLocation.peekRecentFix()
        prepareExternalSosForeground(source, "$displayName: envoi SOS")
        updateNotification("$displayName: envoi SOS")
        scope.launch {
            try {
                val result = ProtectionWorkflow(store).triggerSos(
                    latitude = initialFix?.latitude,
                    longitude = initialFix?.longitude,
                    accuracy = initialFix?.accuracy,
                    gpsReliability = (initialFix?.reliability() ?: GpsReliability.LOST).name,
                    battery = batteryLevel(),
                    source = source
                )
                vibrate(longArrayOf(0, 500))
                startLive(result.eventId)
                startSosLocationRefinement(eventId = result.eventId, initialFix = initialFix)
                scheduleMobileSiaFallback(
                    eventId = result.eventId,
                    reason = "SOS $displayName sans ACK SIA principal apres delai fallback"
                )
                // Only the deterrence audio depends on this flag. The vibration above runs on
                // every successful send.
                if (startSoundAndVibration) {
                    startSosDeterrenceAudio(result.eventId, SosSirenSource.BLUETOOTH)
                }
                updateNotification("SOS $displayName transmis - live actif")
                publishExternalSosAction(
                    source,
                    "SOS declenche par $displayName",
                    "SOS_TRIGGERED",
                    result.eventId
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exc: Exception) {
                appendAppHistory(store, historyTitle, "Echec SOS $displayName", exc.message.orEmpty())
                updateNotification("Echec SOS $displayName: ${exc.message}")
                runCatching {
                    sendImmediateMobileSiaFallback(
                        reason = "Echec SOS $displayName principal: ${exc.message ?: "backend indisponible"}",
                        initialFix = initialFix
                    )
                }
                // No event id is passed here because triggerSos failed before returning one.
                publishExternalSosAction(
                    source,
                    "Echec SOS $displayName: ${exc.message}",
                    "SOS_FAILED"
                )
            } finally {
                externalSosInProgress = false
            }
        }
    }

    private fun prepareExternalSosForeground(source: String, text: String) {
        // Below API 34 the service is not promoted here; the caller still updates the notification
        // text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return
        }
        // Only these two source values promote the service to the foreground. Any other source
        // gets just the notification update.
        if (
            source != "safee_case" &&
            source != "wkf300"
        ) {
            return
        }
        runCatching {
            // Uses the connected-device foreground type. If the promotion throws, the text is
            // still shown through updateNotification.
            startForeground(
                EXTERNAL_SOS_FOREGROUND_ID,
                notification(text),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            )
        }.onFailure {
            updateNotification(text)
        }
    }

    // ----------------------------------------
    /*
     * Turns Bluetooth button presses into either a favorite-destination escort or a 30-minute
     * vigilance escort, and reports every outcome through MobileInteractionBus, the lock-screen alert
     * and the service notification. Both start paths use the same guards: the bluActionInProgress
     * flag, the active escort and event ids in the store, and the fine-location permission. After
     * those checks each path launches a coroutine that waits for a high-accuracy fix, calls
     * ProtectionWorkflow.startEscort and starts polling the returned session. publishBluAction adds
     * the button's stored status to each message, and pressLabel supplies the French press names used
     * in message text.
     */

    /**
     * Only "safee_case" and "wkf300" have a branch; any other source matches nothing and the
     * message is silently dropped.
     */
    private fun publishExternalSosAction(source: String, message: String, action: String, eventId: String? = null) {
        when (source) {
            "safee_case" -> MobileInteractionBus.publishSafeeCase(
                SafeeCaseUpdate(message = message, action = action, eventId = eventId)
            )
            "wkf300" -> MobileInteractionBus.publishWkf300(
                Wkf300Update(message = message, action = action, eventId = eventId)
            )
        }
    }

    private fun startFavoriteEscortFromBlu(favoriteId: String?, press: ShellyButtonPress) {
        if (bluActionInProgress) return
        // Either stored id blocks a new escort, so a running alert event prevents an escort just
        // as a running escort does.
        if (store.activeEscortId != null || store.activeEventId != null) {
            publishBluAction("Une protection est deja active", action = "ESCORT_ALREADY_ACTIVE")
            BluButtonLockScreenAlert.notifyActionResult(
                this,
                title = "Protection déjà active",
                text = "Terminez la protection en cours avant de lancer une escorte."
            )
            return
        }

        // If several favorites share the same id, the first parsed match is used.
        val favorite = parseEscortFavorites(store.escortFavoriteAddresses)
            .firstOrNull { it.id == favoriteId }
        if (favorite == null) {
            // The press label is lowercased inside the sentence, so DOUBLE_PRESS reads "double
            // appui" there.
            updateNotification("${pressLabel(press)} ignore: aucune escorte favorite")
            publishBluAction(
                "Aucune escorte favorite selectionnee pour ${pressLabel(press).lowercase()}",
                action = "ESCORT_FAVORITE_MISSING"
            )
            BluButtonLockScreenAlert.notifyActionResult(
                this,
                title = "Escorte non lancée",
                text = "Aucune destination favorite n'est configurée pour cet appui."
            )
            return
        }
        // This failure only goes to the bus, with no notification or lock-screen alert. The flag
        // has not been set yet, so it needs no reset.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            publishBluAction("Position GPS indisponible pour lancer l'escorte", action = "ESCORT_GPS_MISSING")
            return
        }

        // The flag is set before the launch so that presses arriving while the fix is awaited are
        // ignored. Only the finally block clears it.
        bluActionInProgress = true
        updateNotification("Bouton Bluetooth: activation escorte")
        scope.launch {
            try {
                // A null fix ends the coroutine with just a bus message; finally still clears the
                // flag.
                val fix = criticalLocation.collectHighAccuracyFix()
                if (fix == null) {
                    publishBluAction("Position GPS indisponible pour lancer l'escorte", action = "ESCORT_GPS_MISSING")
                    return@launch
                }
                val result = ProtectionWorkflow(store).startEscort(
                    destinationType = "FAVORITE",
                    destinationLabel = favorite.label,
                    destinationAddress = favorite.address.takeIf { it.isNotBlank() },
                    destinationLat = favorite.latitude,
                    destinationLng = favorite.longitude,
                    startLat = fix.latitude,
                    startLng = fix.longitude,
                    accuracy = fix.accuracy,
                    gpsReliability = fix.reliability().name,
                    battery = batteryLevel(),
                    networkType = networkType(),
                    localHour = currentLocalHour()
                )
                vibrate(longArrayOf(0, 220, 160, 220))
                // Polling is keyed by the session id that startEscort returned, and runs only
                // after startEscort has returned without throwing.
                startEscortPolling(result.escortSessionId)
                updateNotification("Escorte favorite active: ${favorite.label}")
                BluButtonLockScreenAlert.notifyActionResult(
                    this@SosForegroundService,
                    title = "Escorte activée",
                    text = "Retour sécurisé vers ${favorite.label}."
                )
                publishBluAction("Escorte favorite active: ${favorite.label}", action = "ESCORT_STARTED")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exc: Exception) {
                updateNotification("Echec escorte Bluetooth: ${exc.message}")
                BluButtonLockScreenAlert.notifyActionResult(
                    this@SosForegroundService,
                    title = "Échec escorte",
                    text = exc.message ?: "L'escorte n'a pas pu être lancée."
                )
                publishBluAction("Echec escorte Bluetooth: ${exc.message}", action = "ESCORT_FAILED")
            } finally {
                // Runs on success, on the early return and on failure, so a later press can always
                // start a new attempt.
                bluActionInProgress = false
            }
        }
    }

    /**
     * Uses the same guard order as the favorite path but needs no favorite lookup; press only
     * labels the success message.
     */
    private fun startVigilanceEscortFromBlu(press: ShellyButtonPress) {
        if (bluActionInProgress) return
        if (store.activeEscortId != null || store.activeEventId != null) {
            publishBluAction("Une protection est deja active", action = "ESCORT_ALREADY_ACTIVE")
            BluButtonLockScreenAlert.notifyActionResult(
                this,
                title = "Protection deja active",
                text = "Terminez la protection en cours avant de lancer une vigilance."
            )
            return
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            publishBluAction("Position GPS indisponible pour lancer la vigilance", action = "ESCORT_GPS_MISSING")
            return
        }

        bluActionInProgress = true
        updateNotification("Bouton Bluetooth: activation vigilance")
        scope.launch {
            try {
                val fix = criticalLocation.collectHighAccuracyFix()
                if (fix == null) {
                    publishBluAction("Position GPS indisponible pour lancer la vigilance", action = "ESCORT_GPS_MISSING")
                    return@launch
                }
                // Without a destination, the current position stands in for it.
                val result = ProtectionWorkflow(store).startEscort(
                    destinationType = "VIGILANCE",
                    destinationLabel = "Vigilance 30 min",
                    destinationAddress = null,
                    destinationLat = fix.latitude,
                    destinationLng = fix.longitude,
                    startLat = fix.latitude,
                    startLng = fix.longitude,
                    accuracy = fix.accuracy,
                    gpsReliability = fix.reliability().name,
                    battery = batteryLevel(),
                    networkType = networkType(),
                    localHour = currentLocalHour(),
                    estimatedDurationMinutes = 30
                )
                vibrate(longArrayOf(0, 220, 160, 220))
                startEscortPolling(result.escortSessionId)
                updateNotification("Vigilance Bluetooth active: 30 min")
                BluButtonLockScreenAlert.notifyActionResult(
                    this@SosForegroundService,
                    title = "Vigilance activee",
                    text = "Surveillance sans destination active pendant 30 min."
                )
                // Unlike the favorite path, the success message names the press that triggered it,
                // for example "appui long".
                publishBluAction("Vigilance 30 min active par ${pressLabel(press).lowercase()}", action = "ESCORT_STARTED")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exc: Exception) {
                updateNotification("Echec vigilance Bluetooth: ${exc.message}")
                BluButtonLockScreenAlert.notifyActionResult(
                    this@SosForegroundService,
                    title = "Echec vigilance",
                    text = exc.message ?: "La vigilance n'a pas pu etre lancee."
                )
                publishBluAction("Echec vigilance Bluetooth: ${exc.message}", action = "ESCORT_FAILED")
            } finally {
                bluActionInProgress = false
            }
        }
    }

    /**
     * The store's last-detected time and battery are read at publish time, so each message carries
     * the button status current at that moment.
     */
    private fun publishBluAction(message: String, action: String) {
        MobileInteractionBus.publishBluButton(
            BluButtonUpdate(
                detectedAt = store.bluButtonLastDetectedAt,
                battery = store.bluButtonBattery,
                message = message,
                action = action
            )
        )
    }

    /**
     * As an expression over the enum, this when must cover every press value; adding a new
     * ShellyButtonPress constant will not compile until a label is added here.
     */
    private fun pressLabel(press: ShellyButtonPress): String =
        when (press) {
            ShellyButtonPress.SINGLE_PRESS -> "Appui simple"
            ShellyButtonPress.DOUBLE_PRESS -> "Double appui"
            ShellyButtonPress.TRIPLE_PRESS -> "Triple appui"
            ShellyButtonPress.LONG_PRESS -> "Appui long"
        }

    // ----------------------------------------
    /*
     * Refines the SOS location in a single background run. It first checks a cached last-known fix and
     * then a high-accuracy fix, and sends each one to the server only if it beats the best fix so far.
     * sosLocationJob blocks concurrent runs and is cleared when the run finishes or
     * stopSosLocationRefinement is called.
     */

    private fun startSosLocationRefinement(eventId: String?, initialFix: CriticalLocationFix? = criticalLocation.peekRecentFix()) {
        // A blank event id, a run still in progress, or an active escort means no refinement
        // starts.
        if (eventId.isNullOrBlank() || sosLocationJob?.isActive == true) return
        if (store.activeEscortId != null) return

        // Missing server settings or token abort quietly, with nothing sent.
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return

        sosLocationJob = scope.launch {
            refreshForegroundForCurrentModes("Recherche GPS haute precision")
            val cachedFix = criticalLocation.loadRecentLastKnown()
            // Keep the cached fix only if it improves on the initial one
            val bestFix = if (cachedFix != null && cachedFix.isBetterThan(initialFix)) cachedFix else initialFix
            // The initial fix is never re-sent here; a send happens only when the cached fix
            // replaced it.
            if (bestFix != null && bestFix.isBetterThan(initialFix)) {
                sendSosLocationUpdate(baseUrl, token, eventId, bestFix)
            }
            val improvedFix = criticalLocation.collectHighAccuracyFix(seed = bestFix)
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
                fix.latitude,
                fix.longitude,
                fix.accuracy,
                fix.speed,
                fix.reliability().name,
                batteryLevel(),
                eventId,
                token,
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

    // ----------------------------------------
    /*
     * Sends an SOS directly over SIA DC-09 when the service is in degraded mode, either after a delay
     * tied to one event or immediately. The delayed path refreshes the device config, waits, then
     * rechecks that the event is still unsent and still needs a fallback before sending. Both paths
     * pass the best available location to MobileSiaSender and record the result in SecureDeviceStore,
     * app history, the notification and MobileInteractionBus. They share the lateinit store, which
     * must be assigned before either is called, and at most one delayed fallback is pending at a time.
     */

    private fun scheduleMobileSiaFallback(eventId: String?, reason: String) {
        // Null or blank IDs are ignored, and an event already marked as sent is never scheduled
        // again.
        if (eventId.isNullOrBlank() || store.mobileSiaFallbackSentForEventId == eventId) return
        // A second call, even for a different event, replaces the pending one, so only the latest
        // scheduled event can fire.
        mobileSiaFallbackJob?.cancel()
        mobileSiaFallbackJob = scope.launch {
            // The refresh runs before parsing, so the delay and enabled flag below come from
            // whatever the refresh leaves in the store.
            refreshMobileDeviceConfigForService()
            val config = MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
            // With no parsable config the wait is 5_000 ms, after which the unavailable message is
            // published.
            val delayMs = config?.fallbackDelayMs ?: MOBILE_SIA_DEFAULT_FALLBACK_DELAY_MS
            delay(delayMs)
            // Checked again after the wait, because another run may have marked this event as sent
            // in the meantime.
            if (store.mobileSiaFallbackSentForEventId == eventId) return@launch
            if (!mobileSiaFallbackStillNeeded(eventId)) return@launch
            if (config == null || !config.enabled) {
                val reasonText = config?.disabledReason ?: "configuration absente"
                MobileInteractionBus.publishSiaFallback(
                    active = true,
                    message = "Mode dégradé : secours direct SIA DC-09 indisponible ($reasonText)."
                )
                return@launch
            }
            // Uses a recent fix, else the last known one; if both are null, null coordinates go to
            // the sender.
            val fix = criticalLocation.peekRecentFix() ?: criticalLocation.loadRecentLastKnown()
            MobileInteractionBus.publishSiaFallback(
                active = true,
                message = "Mode dégradé : centre SafeReturn injoignable, envoi direct du SOS en SIA DC-09."
            )
            // Only the send and its follow-up are guarded; earlier failures and cancellation propagate.
            runCatching {
                val result = MobileSiaSender.sendSosFallback(
                    config = config,
                    sequence = store.nextMobileSiaSequence(),
                    latitude = fix?.latitude,
                    longitude = fix?.longitude
                )
                // Set whether or not the result is acknowledged, so an unacknowledged send is not
                // retried for this event.
                store.mobileSiaFallbackSentForEventId = eventId
                store.mobileSiaLastResultJson = result.toJson().toString()
                val title = if (result.acknowledged) "Secours SIA mobile acquitte" else "Secours SIA mobile en echec"
                appendAppHistory(store, "SIA_MOBILE", title, "$reason - ${result.endpoint ?: "receiver"} - ${result.status}")
                if (result.acknowledged) updateNotification("Secours SIA mobile acquitte") else updateNotification("Secours SIA mobile non acquitte")
                MobileInteractionBus.publishSiaFallback(
                    active = true,
                    message = if (result.acknowledged) {
                        "Mode dégradé : SOS direct SIA DC-09 acquitté par le centre."
                    } else {
                        "Mode dégradé : SOS direct SIA DC-09 non acquitté (${result.error ?: result.status})."
                    }
                )
                // Still inside runCatching, so a failure here is recorded as "impossible" even
                // though the send already happened.
                reportMobileSiaFallback(eventId, reason, result)
            }.onFailure { e ->
                if (e is CancellationException) throw e
                appendAppHistory(store, "SIA_MOBILE", "Secours SIA mobile impossible", e.message ?: "Erreur sender SIA")
                MobileInteractionBus.publishSiaFallback(
                    active = true,
                    message = "Mode dégradé : échec du secours direct SIA DC-09 (${e.message ?: "erreur sender"})."
                )
            }
        }
    }

    /**
     * Unlike the delayed path it has no wait, no per-event marker and no still-needed check, and a
     * fix passed by the caller takes priority.
     */
    private suspend fun sendImmediateMobileSiaFallback(reason: String, initialFix: CriticalLocationFix?) {
        val config = MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
        if (config == null || !config.enabled) {
            val reasonText = config?.disabledReason ?: "configuration absente"
            MobileInteractionBus.publishSiaFallback(
                active = true,
                message = "Mode dégradé : secours direct SIA DC-09 indisponible ($reasonText)."
            )
            return
        }
        MobileInteractionBus.publishSiaFallback(
            active = true,
            message = "Mode dégradé : centre SafeReturn injoignable, envoi direct du SOS en SIA DC-09."
        )
        val fix = initialFix
            ?: criticalLocation.peekRecentFix()
            ?: criticalLocation.loadRecentLastKnown()
        val result = try {
            MobileSiaSender.sendSosFallback(
                config = config,
                sequence = store.nextMobileSiaSequence(),
                latitude = fix?.latitude,
                longitude = fix?.longitude
            )
        } catch (e: Exception) {
            MobileInteractionBus.publishSiaFallback(
                active = true,
                message = "Mode dégradé : échec du secours direct SIA DC-09 (${e.message ?: "erreur sender"})."
            )
            // Rethrown after publishing, so the caller sees the failure and no result, history or
            // notification is written.
            throw e
        }
        store.mobileSiaLastResultJson = result.toJson().toString()
        val title = if (result.acknowledged) "Secours SIA mobile acquitte" else "Secours SIA mobile en echec"
        appendAppHistory(store, "SIA_MOBILE", title, "$reason - ${result.endpoint ?: "receiver"} - ${result.status}")
        updateNotification(if (!result.acknowledged) "Secours SIA mobile non acquitte" else "Secours SIA mobile acquitte")
        MobileInteractionBus.publishSiaFallback(
            active = true,
            message = if (result.acknowledged) {
                "Mode dégradé : SOS direct SIA DC-09 acquitté par le centre."
            } else {
                "Mode dégradé : SOS direct SIA DC-09 non acquitté (${result.error ?: result.status})."
            }
        )
    }

    // ----------------------------------------
    /*
     * Keeps the service's stored device settings in step with the server and manages the SIA fallback
     * path for SOS events. The refresh copies server config into the store and then stops Bluetooth
     * monitoring or the SafeeCase service when the matching button mode is now off. The status check
     * decides whether a local fallback is still needed, and each attempt is logged back. Every call
     * quietly does nothing without a stored base URL and mobile token.
     */

    private suspend fun refreshMobileDeviceConfigForService() {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        val config = runCatching {
            SosApi(baseUrl).fetchDeviceConfig(token)
        }.getOrNull() ?: return
        store.bluBeaconEnabled = config.beaconEnabled
        store.updateExternalButtonMode(config.externalButtonMode)
        store.updateMobileAppMode(config.mobileAppMode)
        // These checks must follow the mode updates above, because they read the modes just
        // stored.
        if (!store.isShellyExternalButtonEnabled) stopBluetoothMonitoring()
        if (!store.isSafeeCaseExternalButtonEnabled) SafeeCaseForegroundService.stop(this)
        // A null mobileSia stores null, clearing the previous SIA config.
        store.mobileSiaConfigJson = config.mobileSia?.toJson()?.toString()
        store.mobileSiaSyncedAt = System.currentTimeMillis()
    }

    // Any missing credentials or lookup failure counts as "still needed".
    private suspend fun mobileSiaFallbackStillNeeded(eventId: String): Boolean {
        val baseUrl = store.apiBaseUrl ?: return true
        val token = store.mobileToken ?: return true
        val status = runCatching {
            // Locale.ROOT keeps the uppercase comparison independent of the device locale, so
            // "resolved" matches "RESOLVED".
            SosApi(baseUrl).fetchEventStatus(token, eventId).status.uppercase(Locale.ROOT)
        }.getOrNull() ?: return true
        return status !in MOBILE_SIA_CONFIRMED_STATUSES
    }

    private suspend fun reportMobileSiaFallback(eventId: String, reason: String, result: MobileSiaSendResult, eventKind: String = "SOS_FALLBACK") {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        // Failures are swallowed, so a logging error never interrupts the fallback flow.
        runCatching {
            SosApi(baseUrl).logMobileSiaAttempt(result, eventKind, reason, eventId, token)
        }
    }

    // ----------------------------------------
    /*
     * Supervises an escort session and, when heartbeats to the cloud keep failing, switches to
     * relaying escort events directly over mobile SIA. monitorEscortSiaFallback is the gate. It checks
     * the active escort, the config, the failure count and how long the outage has lasted, then enters
     * fallback and launches at most one coroutine. That coroutine sends timeout and heartbeat events
     * through sendEscortSiaEvent. State is shared between calls in two places: counters and timestamps
     * in fields, and per-session markers in the store keyed by escort id. exitEscortSiaFallback clears
     * those markers.
     */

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
        if (!alreadyFallback && consecutiveEscortHeartbeatFailures < ESCORT_FALLBACK_FAILURES) return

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
                ) { sequence -> sendEscortTimeoutSia(config, sequence, fix) }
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
                ) { sequence -> sendEscortHeartbeatSia(config, sequence, fix) }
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

    // ----------------------------------------
    /*
     * Runs escort monitoring inside a foreground service. From the latest location fix it decides
     * whether the user has stayed near the escort destination long enough to count as arrived, records
     * that arrival locally, then reports it to the server. It also sends escort heartbeats, whose
     * replies update risk and check-in state. Arrival progress lives in the store (candidate
     * timestamp, arrived-for session id), so it persists between calls; once a session is marked
     * arrived, heartbeats for it become retries of the arrival sync. The lateinit store must be
     * assigned before any of these methods run.
     */

    private fun detectLocalEscortArrival(escortSessionId: String): Boolean {
        // Vigilance sessions have no destination to reach, so they never arrive locally.
        if (store.escortDestinationType.equals("VIGILANCE", ignoreCase = true)) return false
        val destinationLatitude = store.escortDestinationLat ?: return false
        val destinationLongitude = store.escortDestinationLng ?: return false
        // Prefers the escort-specific fix and falls back to any recent fix; with neither, no
        // decision is made and the candidate timestamp is left as it was.
        val fix = criticalLocation.latestEscortFix()
            ?: criticalLocation.peekRecentFix()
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
        // The alarm receiving centre that took the relay's heartbeats is told the escort is over.
        val config = MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
        if (store.mobileSiaEscortFallbackActiveFor == escortSessionId && config?.enabled == true) {
            val eventId = store.activeEventId
            val fix = criticalLocation.latestEscortFix()
            scope.launch {
                sendEscortSiaEvent(eventId, "SAFE_ESCORT_CANCEL", "Arrivee locale en mode secours") { sequence ->
                    MobileSiaSender.sendEscortCancel(config, sequence, fix?.latitude, fix?.longitude)
                }
            }
        }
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
                    stopEscortPolling()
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
        val fix = criticalLocation.latestEscortFix()
        // No escort fix is reported as LOST, and the location-available flag sent below is then
        // false.
        val gpsReliability = fix?.reliability() ?: GpsReliability.LOST
        escortHeartbeatJob = scope.launch {
            try {
                // Wrapping the call turns network or parsing errors into a failure result, which
                // feeds the failure counters instead of escaping the coroutine.
                val result = runCatching {
                    SosApi(baseUrl).sendEscortHeartbeat(
                        fix?.accuracy,
                        fix?.speed,
                        gpsReliability.name,
                        battery,
                        network,
                        currentLocalHour(),
                        gpsReliability != GpsReliability.LOST,
                        buildTerminalTelemetry(),
                        fix?.latitude,
                        fix?.longitude,
                        escortSessionId,
                        token,
                        null,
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

    internal fun handleEscortHeartbeatSuccess(result: EscortHeartbeatResult) {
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

    internal fun applyEscortRisk(result: EscortHeartbeatResult, source: String) {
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
                getSystemService(NotificationManager::class.java)!!.cancel(CHECK_IN_NOTIFICATION_ID)
            }
        }
    }

    // ----------------------------------------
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
            consecutiveEscortHeartbeatSuccesses >= ESCORT_RECOVERY_SUCCESSES
        ) {
            localCommunicationLost = false
            exitEscortSiaFallback("Connexion cloud retablie")
            updateNotification("Connexion retablie - retour securise actif")
            if (!wasLocalFallbackActive) MobileInteractionBus.publishEscortConnectivity(false)
        }
        // The warning fires only when the server reports between 1 and 30 seconds left; 0 or a
        // negative value skips it.
        if (!timeoutWarningSent && result.remainingSeconds in 1..TIMEOUT_WARNING_SECONDS) {
            timeoutWarningSent = true
            store.escortTimeoutWarningSentFor = store.activeEscortId
            vibrate(longArrayOf(0, 250, 180, 250, 180, 250))
            updateNotification("SOS automatique imminent")
        }
        // On ESCORT_TIMEOUT, live streaming and the siren start only if an SOS event ID already
        // exists; the timeout is marked as handled either way.
        if (!timeoutLiveStarted && result.events.contains("ESCORT_TIMEOUT")) {
            timeoutLiveStarted = true
            store.escortTimeoutLiveStartedFor = store.activeEscortId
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
        getSystemService(NotificationManager::class.java)!!.cancel(CHECK_IN_NOTIFICATION_ID)
        updateNotification(if (needsHelp) "Transmission de la demande d'aide..." else "Transmission de votre confirmation...")
        scope.launch {
            runCatching { SosApi(baseUrl).respondEscortCheckIn(needsHelp, escortId, token) }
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
                    if (needsHelp) startCheckInHelpLive()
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
                    scheduleEscortCheck(fallbackAt)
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

    private suspend fun respondToEscortCheckIn(apiBaseUrl: String, token: String, escortId: String, needsHelp: Boolean) {
      // Both paths clear checkInResponseInProgress so another response can be attempted.
      runCatching {
        SosApi(apiBaseUrl).respondEscortCheckIn(needsHelp, escortId, token)
      }.onSuccess { result ->
        checkInResponseInProgress = false
        handleEscortHeartbeatSuccess(result)
        if (needsHelp) {
          startCheckInHelpLive()
          updateNotification("Demande d'aide transmise - live actif")
        } else {
          updateNotification("Confirmation transmise - escorte active")
        }
      }.onFailure {
        // Resetting checkInNotificationShown lets the urgent check-in prompt reappear after a failed
        // response.
        checkInResponseInProgress = false
        checkInNotificationShown = false
        showCheckInNotification(quiet = false)
      }
    }

    /** Live and siren start only when an active event exists; the notification updates either way. */
    private fun startCheckInHelpLive() {
        store.activeEventId?.let { eventId ->
            startLive(eventId)
            startSosDeterrenceAudio(eventId, SosSirenSource.SAFE_CHECK)
        }
    }

    /**
     * At [at], a check-in answer still due becomes an automatic request for help, sent as the
     * user's own answer would be.
     */
    private fun scheduleEscortCheck(at: Long) {
        val escortId = store.activeEscortId ?: return
        handler.postDelayed({
            val baseUrl = store.apiBaseUrl
            val token = store.mobileToken
            if (baseUrl != null && token != null && store.activeEscortId == escortId && store.escortCheckDueAt == at) {
                checkInResponseInProgress = true
                scope.launch { respondToEscortCheckIn(baseUrl, token, escortId, needsHelp = true) }
            }
        }, (at - System.currentTimeMillis()).coerceAtLeast(0L))
    }

    private fun handleCenterClosedPendingSafety(eventType: String) {
        // Saves the event type so a safety confirmation can be requested later, then stops the
        // siren, polling and live stream.
        store.pendingSafetyConfirmationType = eventType
        checkInNotificationShown = false
        getSystemService(NotificationManager::class.java)!!.cancel(CHECK_IN_NOTIFICATION_ID)
        MobileInteractionBus.clearEscortRisk()
        store.activeSirenKey = null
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
        val hasCameraAndMicrophone = listOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
        ).all { ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
        val liveActive = store.activeEscortId != null || store.activeEventId != null || liveEventId != null
        if (liveActive && hasCameraAndMicrophone) {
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
            getSystemService(VibratorManager::class.java)!!.defaultVibrator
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
            consecutiveEscortHeartbeatFailures >= ESCORT_LOSS_FAILURES &&
            elapsed >= COMMUNICATION_LOSS_MS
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
            // acquired, and the timeout lets it lapse after 15 seconds on its own.
            setReferenceCounted(false)
            acquire(BLU_PROCESSING_WAKE_LOCK_TIMEOUT_MS)
        }
    }

    private fun releaseBluWakeLock() {
        // The lock may have timed out already, so release runs only while it is held and inside
        // runCatching; the reference is cleared either way.
        runCatching { if (bluWakeLock?.isHeld == true) bluWakeLock?.release() }
        bluWakeLock = null
    }

    // ----------------------------------------
    /*
     * Runs as an Android service that keeps a protection notification, an escort check-in prompt and
     * terminal telemetry going for an active SOS event. Device state comes from system services and
     * from a SecureDeviceStore, and buildTerminalTelemetry folds it into one JSON snapshot at call
     * time. A coroutine on a main-thread scope with a supervisor job sends that telemetry, and only
     * one such job runs at a time. The siren key written when deterrence audio starts is the same
     * value activeSiren later matches to recover the event and its source. The store is lateinit, so
     * every path that reads it needs it assigned first.
     */

    /**
     * Start-only service: returning null means clients cannot bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Returns a pair only when the stored key names a known source for the current event id. For
     * example, event 42 with key "<NAME>:42" yields (42, that source) when NAME is an entry, while
     * a key left from event 41 or an unknown name gives null.
     */
    private fun activeSiren(): Pair<String, SosSirenSource>? {
        val eventId = store.activeEventId ?: return null
        val key = store.activeSirenKey ?: return null
        // The siren key binds a source to an event as "<SOURCE>:<eventId>".
        val source = SosSirenSource.entries.firstOrNull { key == "${it.name}:$eventId" } ?: return null
        return eventId to source
    }

    /**
     * When the store refuses the source, nothing happens and the key is not recorded. The key is
     * written before playback, so activeSiren reports the siren even if starting audio throws,
     * since every Throwable is swallowed.
     */
    internal fun startSosDeterrenceAudio(eventId: String, source: SosSirenSource) {
        if (!store.canPlaySiren(source)) return
        store.activeSirenKey = "${source.name}:$eventId"
        try {
            deterrenceAudio.start()
        } catch (_: Throwable) {
        }
    }

    /**
     * Stops audio only; activeSirenKey keeps its value, and any Throwable from stop is swallowed.
     */
    private fun stopSosDeterrenceAudio() {
        try {
            deterrenceAudio.stop()
        } catch (_: Throwable) {
        }
    }

    /**
     * Does nothing while a job is still active. Without a base URL or token no job is launched,
     * and any finished job reference stays in place.
     */
    private fun startTerminalTelemetry() {
        if (terminalTelemetryJob?.isActive == true) return
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        terminalTelemetryJob = scope.launch {
            runTerminalTelemetry(this, baseUrl, token)
        }
    }

    /**
     * Clearing the reference lets the next startTerminalTelemetry launch a fresh job.
     */
    private fun stopTerminalTelemetry() {
        terminalTelemetryJob?.cancel()
        terminalTelemetryJob = null
    }

    /**
     * The latest escort fix is preferred over a peeked recent fix for GPS accuracy. The returned
     * object is the whole payload, with permissions nested under one key.
     */
    internal fun buildTerminalTelemetry(): JSONObject {
        val latestEscortFix = criticalLocation.latestEscortFix()
        val latestFix = latestEscortFix ?: criticalLocation.peekRecentFix()
        val networkType = networkType()
        val signalDbm = signalDbm()
        val bluetoothManager = getSystemService(BluetoothManager::class.java)!!
        // A null adapter means the device has no Bluetooth radio: bluetoothEnabled is then false
        // and bluetooth_state reads UNAVAILABLE.
        val bluetoothAdapter = bluetoothManager.adapter
        val bluetoothEnabled = bluetoothAdapter?.isEnabled == true
        val bluButtonLastDetectedAt = store.bluButtonLastDetectedAt
        val bluButtonAddress = store.bluButtonAddress
        // A blank stored address counts the same as none, so the button is treated as
        // unregistered.
        val bluButtonBoundMac = if (!bluButtonAddress.isNullOrBlank()) bluButtonAddress else null
        val bluButtonRegistered = bluButtonBoundMac != null
        // The presence state is derived from registration, radio state, last detection time and
        // the expected beacon interval.
        val shellyState = ShellyBluPresenceTracker.state(
            bluButtonRegistered,
            bluetoothEnabled,
            bluButtonLastDetectedAt,
            store.bluButtonBeaconIntervalMs
        )
        val accuracy = latestFix?.accuracy
        val locationEnabled = isLocationEnabled()
        // Disabled location wins even when an old fix still has an accuracy. With accuracy set, 25
        // gives RELIABLE, 80 gives MODERATE and 150 gives UNRELIABLE; bounds 30 and 100 are
        // inclusive.
        val gpsStatus = when {
            !locationEnabled -> "DISABLED"
            accuracy == null -> "UNKNOWN"
            accuracy <= 30f -> "RELIABLE"
            accuracy <= 100f -> "MODERATE"
            else -> "UNRELIABLE"
        }

        val permissions = JSONObject()
            .put("microphone", permissionState(Manifest.permission.RECORD_AUDIO))
            .put("camera", permissionState(Manifest.permission.CAMERA))
            .put("location", locationPermissionState())
            .put("bluetooth", if (bluetoothEnabled) "ENABLED" else "DISABLED")
            .put("notifications", if (NotificationManagerCompat.from(this).areNotificationsEnabled()) "ENABLED" else "DISABLED")

        // Missing values are stored as JSONObject.NULL so the keys stay present; movement_status
        // is the exception.
        return JSONObject()
            .put("network_type", networkType)
            .put("signal_dbm", signalDbm ?: JSONObject.NULL)
            .put("signal_level", signalLevel(signalDbm))
            .put("gps_status", gpsStatus)
            .put("gps_accuracy", accuracy ?: JSONObject.NULL)
            .put(
                "bluetooth_state",
                when {
                    bluetoothAdapter == null -> "UNAVAILABLE"
                    bluetoothEnabled -> "ENABLED"
                    else -> "DISABLED"
                }
            )
            .put(
                "shelly_state",
                shellyState
            )
            .put(
                "shelly_last_seen",
                if (bluButtonLastDetectedAt > 0L) Instant.ofEpochMilli(bluButtonLastDetectedAt).toString()
                else JSONObject.NULL
            )
            .put("shelly_battery", store.bluButtonBattery ?: JSONObject.NULL)
            .put("shelly_rssi", store.bluButtonRssi ?: JSONObject.NULL)
            .put(
                "shelly_proximity",
                ShellyBluPresenceTracker.proximity(store.bluButtonRssi)
            )
            .put("shelly_beacon_interval_ms", store.bluButtonBeaconIntervalMs ?: JSONObject.NULL)
            .put("shelly_beacon_enabled", store.bluBeaconEnabled)
            .put("permissions", permissions)
            .put("movement_status", movementStatus)
            .put("last_shock_at", lastShockAt?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
            .put("battery_level", batteryLevel() ?: JSONObject.NULL)
            .put("battery_charging", isBatteryCharging())
            .put("battery_optimization_active", isBatteryOptimizationActive())
            .put("timestamp", Instant.now().toString())
    }

    /**
     * Reports only whether the permission is granted, not whether the user can still be asked.
     */
    private fun permissionState(permission: String) =
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) "ALLOWED" else "DENIED"

    /**
     * Below API 29 there is no separate background permission, so fine location alone reports
     * ALWAYS. A coarse-only grant reports DENIED.
     */
    private fun locationPermissionState(): String {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine) return "DENIED"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "ALWAYS"
        val background = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        return if (background) "ALWAYS" else "WHILE_IN_USE"
    }

    /**
     * API 28 added a single location switch; older versions count location as on if either the GPS
     * or the network provider is on. Any failure yields false, which makes gps_status DISABLED.
     */
    private fun isLocationEnabled(): Boolean = try {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.isLocationEnabled else manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (_: Throwable) { false }

    /**
     * NetworkCapabilities.signalStrength exists only from API 29. Int.MIN_VALUE is its unspecified
     * value and becomes null, as do older versions and any failure.
     */
    private fun signalDbm(): Int? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.getNetworkCapabilities(manager.activeNetwork)?.signalStrength?.takeIf { it != Int.MIN_VALUE }
        } else null
    } catch (_: Throwable) { null }

    /**
     * Each lower bound is inclusive: -70 is EXCELLENT, -71 is GOOD, -100 is MODERATE and -116 is
     * CRITICAL.
     */
    private fun signalLevel(dbm: Int?): String = when {
        dbm == null -> "UNKNOWN"
        dbm >= -70 -> "EXCELLENT"
        dbm >= -85 -> "GOOD"
        dbm >= -100 -> "MODERATE"
        dbm >= -115 -> "WEAK"
        else -> "CRITICAL"
    }

    /**
     * Registering a null receiver for the sticky battery broadcast only returns its last value.
     * FULL counts as charging; a missing intent or status gives -1, which reads as false.
     */
    private fun isBatteryCharging(): Boolean {
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    }

    /**
     * True when the app is not exempt from battery optimizations.
     */
    private fun isBatteryOptimizationActive(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return !pm.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Readings outside 0..100 become null and are sent as JSON null.
     */
    private fun batteryLevel(): Int? = (getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
        .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        .takeIf { it in 0..100 }

    /**
     * Hour of day from 0 to 23 in the device's default time zone.
     */
    private fun currentLocalHour(): Int = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)

    /**
     * Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports reports WIFI. A
     * missing network or missing capabilities gives AUCUN. Only SecurityException maps to INCONNU;
     * other exceptions reach the caller.
     */
    private fun networkType(): String {
        return try {
            val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = manager.activeNetwork ?: return "AUCUN"
            val capabilities = manager.getNetworkCapabilities(network) ?: return "AUCUN"
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> mobileNetworkGeneration()
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                else -> "AUTRE"
            }
        } catch (_: SecurityException) {
            "INCONNU"
        }
    }

    /**
     * dataNetworkType is unavailable below API 24. Unlisted types and any failure, such as a
     * refused phone-state permission, fall back to CELLULAIRE.
     */
    private fun mobileNetworkGeneration(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return "CELLULAIRE"
        return try {
            when (getSystemService(TelephonyManager::class.java)!!.dataNetworkType) {
                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_UMTS -> "3G"
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT -> "2G"
                else -> "CELLULAIRE"
            }
        } catch (_: Throwable) {
            "CELLULAIRE"
        }
    }

    /**
     * Channels exist only from API 26, where this must run before anything is posted on
     * sos_protection.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            "sos_protection",
            "Protection active",
            NotificationManager.IMPORTANCE_LOW
        )
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(channel)
    }

    /**
     * Both actions start this service with distinct request codes, so FLAG_UPDATE_CURRENT
     * refreshes each without replacing the other. The fixed id 8405 makes a repeat call replace
     * the prompt instead of stacking a second one. Quiet mode is passed to the sound builder and
     * also skips vibration.
     */
    internal fun showCheckInNotification(quiet: Boolean = false) {
        checkInNotificationShown = true
        val ok = PendingIntent.getService(this, 84051, Intent(this, SosForegroundService::class.java).setAction("fr.quatania.sos.action.ESCORT_CHECK_IN_OK"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val help = PendingIntent.getService(this, 84052, Intent(this, SosForegroundService::class.java).setAction("fr.quatania.sos.action.ESCORT_CHECK_IN_HELP"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = AppNotificationSound.SAFE_CHECK.builder(this, store, quiet)
            .setContentTitle("Tout va bien ?")
            .setContentText("Confirmez votre situation pour poursuivre l'escorte.")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(false)
            .addAction(Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.checkbox_on_background), "TOUT VA BIEN", ok).build())
            .addAction(Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_dialog_alert), "BESOIN D'AIDE", help).build())
        getSystemService(NotificationManager::class.java)!!.notify(CHECK_IN_NOTIFICATION_ID, builder.build())
        if (!quiet) vibrate(longArrayOf(0, 300, 180, 300))
    }

    /**
     * Reposts under id 84, so the ongoing notification changes its text in place.
     */
    internal fun updateNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.notify(84, notification(text))
    }

    /**
     * Marked ongoing so the user cannot swipe it away. It uses the sos_protection channel, so on
     * API 26 and later createChannel must already have run.
     */
    private fun notification(text: String): Notification {
        return notificationBuilder("sos_protection")
            .setContentTitle("FTD84 Protection active")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setOngoing(true)
            .build()
    }

    /**
     * The channel constructor exists only from API 26; on earlier versions channelId is ignored.
     */
    private fun notificationBuilder(channelId: String) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channelId) else Notification.Builder(this)

    companion object {
        /**
         * The public ACTION_ and EXTRA_ strings are the intent actions and extra keys exchanged
         * with this service. The private constants set timing, thresholds and log tags.
         */
        const val ACTION_BLU_ADVERTISEMENT = "fr.quatania.sos.action.BLU_ADVERTISEMENT"
        const val ACTION_BLU_BEACON_PRESENCE = "BEACON_PRESENCE"
        const val ACTION_BLU_COMPANION_APPEARED = "fr.quatania.sos.action.BLU_COMPANION_APPEARED"
        const val ACTION_BLU_SCAN_RESULT = "fr.quatania.sos.action.BLU_SCAN_RESULT"
        const val ACTION_CAN_SPEAK_RESPONSE = "fr.quatania.sos.action.CAN_SPEAK_RESPONSE"
        const val ACTION_CHAT_MESSAGE = "fr.quatania.sos.action.CHAT_MESSAGE"
        const val ACTION_ESCORT_CHECK_IN_HELP = "fr.quatania.sos.action.ESCORT_CHECK_IN_HELP"
        const val ACTION_ESCORT_CHECK_IN_OK = "fr.quatania.sos.action.ESCORT_CHECK_IN_OK"
        const val ACTION_REFRESH_AUDIO = "fr.quatania.sos.action.REFRESH_AUDIO"
        const val ACTION_RESTART_BLU_MONITOR = "fr.quatania.sos.action.RESTART_BLU_MONITOR"
        const val ACTION_SET_APP_SILENT_MODE = "fr.quatania.sos.action.SET_APP_SILENT_MODE"
        const val ACTION_SET_SPEAKER = "fr.quatania.sos.action.SET_SPEAKER"
        const val ACTION_START_BLU_MONITOR = "fr.quatania.sos.action.START_BLU_MONITOR"
        const val ACTION_START_ESCORT = "fr.quatania.sos.action.START_ESCORT"
        const val ACTION_START_LIVE = "fr.quatania.sos.action.START_LIVE"
        const val ACTION_START_SOS = "fr.quatania.sos.action.START_SOS"
        const val ACTION_STOP_BLU_MONITOR = "fr.quatania.sos.action.STOP_BLU_MONITOR"
        const val ACTION_STOP_ESCORT = "fr.quatania.sos.action.STOP_ESCORT"
        const val ACTION_STOP_LIVE = "fr.quatania.sos.action.STOP_LIVE"
        const val ACTION_TRIGGER_EXTERNAL_SOS = "fr.quatania.sos.action.TRIGGER_EXTERNAL_SOS"
        private const val BLU_ADAPTER_RESTART_DELAY_MS = 1500L
        private const val BLU_COMPANION_BURST_DURATION_MS = 12000L
        private const val BLU_COMPANION_SCAN_RESTART_DELAY_MS = 100L
        private const val BLU_LOG_TAG = "ShellyBluService"
        /**
         * 120000 ms is two minutes.
         */
        private const val BLU_PENDING_ADVERTISEMENT_MAX_AGE_MS = 120000L
        /**
         * 15000 ms is 15 seconds.
         */
        private const val BLU_PROCESSING_WAKE_LOCK_TIMEOUT_MS = 15000L
        private const val BLU_WATCHDOG_INTERVAL_MS = 900000L
        private const val CHANNEL_ID = "sos_protection"
        private const val CHECK_IN_NOTIFICATION_ID = 8405
        /**
         * 60000 ms is one minute.
         */
        private const val COMMUNICATION_LOSS_MS = 60000L
        private const val ESCORT_FALLBACK_FAILURES = 2
        private const val ESCORT_LOSS_FAILURES = 4
        private const val ESCORT_NOTIFICATION_TEXT = "Escorte en cours \u2014 vous n\u2019\u00eates pas seul"
        /**
         * 15000 ms is 15 seconds.
         */
        private const val ESCORT_POLL_INTERVAL_MS = 15000L
        private const val ESCORT_RECOVERY_SUCCESSES = 2
        const val EXTRA_APP_SILENT_MODE_ENABLED = "app_silent_mode_enabled"
        const val EXTRA_BLU_ADDRESS = "blu_address"
        const val EXTRA_BLU_NAME = "blu_name"
        const val EXTRA_BLU_RSSI = "blu_rssi"
        const val EXTRA_BLU_SERVICE_DATA = "blu_service_data"
        const val EXTRA_CAN_SPEAK = "can_speak"
        const val EXTRA_CHAT_MESSAGE_ID = "chat_message_id"
        const val EXTRA_CHAT_TEXT = "chat_text"
        const val EXTRA_DETERRENCE_AUDIO = "deterrence_audio"
        const val EXTRA_ESCORT_SESSION_ID = "escort_session_id"
        const val EXTRA_EVENT_ID = "event_id"
        const val EXTRA_EXTERNAL_HISTORY_TYPE = "external_history_type"
        const val EXTRA_EXTERNAL_LABEL = "external_label"
        const val EXTRA_EXTERNAL_SOURCE = "external_source"
        const val EXTRA_FORCE_LIVE_RESTART = "force_live_restart"
        const val EXTRA_RESTART_REASON = "restart_reason"
        const val EXTRA_SIREN_SOURCE = "siren_source"
        const val EXTRA_SPEAKER_ENABLED = "speaker_enabled"
        const val EXTRA_SPEAK_REQUEST_ID = "speak_request_id"
        /**
         * The live retry values are 2000 ms base delay, 10000 ms maximum delay and at most 6
         * attempts.
         */
        private const val LIVE_RETRY_BASE_DELAY_MS = 2000L
        private const val LIVE_RETRY_MAX_ATTEMPTS = 6
        private const val LIVE_RETRY_MAX_DELAY_MS = 10000L
        /**
         * 1.5 m/s and 45 m, paired with a 20000 ms (20 second) stable period.
         */
        private const val LOCAL_ARRIVAL_MAX_SPEED_MPS = 1.5f
        private const val LOCAL_ARRIVAL_RADIUS_METERS = 45.0
        private const val LOCAL_ARRIVAL_STABLE_MS = 20000L
        private const val MOBILE_SIA_DEFAULT_FALLBACK_DELAY_MS = 5000L
        private const val SOURCE_SAFEE_CASE = "safee_case"
        private const val SOURCE_WKF300 = "wkf300"
        /**
         * 900000 ms is 15 minutes, against 15000 ms (15 seconds) for
         * TERMINAL_TELEMETRY_INTERVAL_MS below.
         */
        internal const val TERMINAL_IDLE_TELEMETRY_INTERVAL_MS = 900000L
        internal const val TERMINAL_TELEMETRY_INTERVAL_MS = 15000L
        private const val TIMEOUT_WARNING_SECONDS = 30
        /**
         * 8000 ms is 8 seconds.
         */
        internal const val WEBRTC_CONFIG_TIMEOUT_MS = 8000L
        /**
         * 30000 ms is 30 seconds.
         */
        private const val WEBRTC_DIAGNOSTIC_DEBOUNCE_MS = 30000L
        private const val WEBRTC_LOG_TAG = "SosWebRtc"
        /**
         * A set, so membership checks ignore order.
         */
        private val MOBILE_SIA_CONFIRMED_STATUSES = setOf("SIA_ACK", "OPERATOR_OPENED", "LIVE_STARTED", "CLOSED")

        /**
         * Notification id used when an external SOS promotes the service to the foreground.
         */
        private const val EXTERNAL_SOS_FOREGROUND_ID = 84

        /**
         * Arrival needs all three limits at once: 20 s of dwell, at most 1.5 m/s, within 45 m or a
         * wider accuracy-based radius.
         */
        private const val LOCAL_ESCORT_ARRIVAL_DWELL_MS = 20_000L
        private const val LOCAL_ESCORT_ARRIVAL_MAX_SPEED_MPS = 1.5f
        private const val LOCAL_ESCORT_ARRIVAL_RADIUS_METERS = 45.0
    }
}
