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

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import fr.quatania.sos.bluetooth.ShellyBluBackgroundScanner
import fr.quatania.sos.bluetooth.ShellyBluScanner
import fr.quatania.sos.bluetooth.ShellyCompanionDevice
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.network.EscortRealtimeConnection
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.webrtc.MobileWebRtcSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. Dispatchers.Main
     * puts coroutine bodies on the same thread as the handler and the receiver.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var terminalTelemetryJob: Job? = null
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
    private val sensorManager by lazy { getSystemService(SensorManager::class.java) }

    /**
     * Assigned first thing in onCreate. The receiver and the watchdog read it, so they must not
     * run before onCreate has set it, or the lateinit access throws.
     */
    private lateinit var store: SecureDeviceStore
    private var liveSession: MobileWebRtcSession? = null
    private var liveJob: Job? = null
    private var liveRetryAttempts = 0
    private var liveRetryRunnable: Runnable? = null
    private var sosLocationJob: Job? = null
    private var mobileSiaFallbackJob: Job? = null
    private var escortSnapshotJob: Job? = null
    private var escortFallbackSiaJob: Job? = null
    private var escortHeartbeatJob: Job? = null
    private var escortPollRunnable: Runnable? = null
    private var escortPolling = false
    private var escortRealtime: EscortRealtimeConnection? = null
    private var localEscortSyncInProgress = false
    private var checkInNotificationShown = false
    private var checkInResponseInProgress = false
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
        private const val TERMINAL_IDLE_TELEMETRY_INTERVAL_MS = 900000L
        private const val TERMINAL_TELEMETRY_INTERVAL_MS = 15000L
        private const val TIMEOUT_WARNING_SECONDS = 30
        /**
         * 8000 ms is 8 seconds.
         */
        private const val WEBRTC_CONFIG_TIMEOUT_MS = 8000L
        /**
         * 30000 ms is 30 seconds.
         */
        private const val WEBRTC_DIAGNOSTIC_DEBOUNCE_MS = 30000L
        private const val WEBRTC_LOG_TAG = "SosWebRtc"
        /**
         * A set, so membership checks ignore order.
         */
        private val MOBILE_SIA_CONFIRMED_STATUSES = setOf("SIA_ACK", "OPERATOR_OPENED", "LIVE_STARTED", "CLOSED")
    }

}
