/*
 * Runs a foreground service that keeps a paired Safee Case connected over BLE and turns its parsed
 * values into app history entries, bus updates, notification text and SOS triggers. onCreate wires
 * a SafeeCaseBleService whose listener callbacks feed handleParsedValue, the notification and
 * reconnect scheduling, and onStartCommand then routes start, test and stop actions. The handler
 * and the coroutine scope both run on the main looper, and the plain fields (the trigger guard and
 * the debounce timestamps) are shared between them without locking. A 30 s supervision loop on the
 * same handler compares repository.lastSeenAt with the current time to flag short and long
 * absences.
 */
package fr.quatania.sos.ble.safee

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.content.ContextCompat

import fr.quatania.sos.MainActivity
import fr.quatania.sos.MobileInteractionBus
import fr.quatania.sos.SafeeCaseUpdate
import fr.quatania.sos.appendAppHistory
import fr.quatania.sos.storage.SecureDeviceStore

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SafeeCaseForegroundService : Service() {
    /**
     * SupervisorJob keeps one failed SOS launch from cancelling the scope, and Dispatchers.Main
     * makes the finally block that clears triggerInProgress run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var repository: SafeeCaseRepository
    private lateinit var store: SecureDeviceStore
    private lateinit var bleService: SafeeCaseBleService
    /**
     * Set for the whole time an SOS request is running, so Alarm_ON events from FF01, FF04 or the
     * test action collapse into a single request.
     */
    private var triggerInProgress = false
    /**
     * Kept so that a new reconnect can cancel one that is still pending, instead of stacking
     * several startMonitoring calls.
     */
    private var reconnectRunnable: Runnable? = null
    /**
     * Time of the last FF01 Alarm_ON, used to suppress the FF04 fallback trigger for
     * FF04_FALLBACK_WINDOW_MS afterwards.
     */
    private var lastFf01AlarmOnAt = 0L
    /**
     * Per-title debounce timestamps for appendSafeeHistoryDebounced; because they start at 0, the
     * first event of each kind is always logged.
     */
    private var lastReadyHistoryAt = 0L
    private var lastConnectedHistoryAt = 0L
    private var lastDisconnectedHistoryAt = 0L
    private var lastErrorHistoryAt = 0L
    private var lastStateMessage: String? = null
    private var lastStateMessageAt = 0L
    /**
     * Reschedules itself after every run, so it stops only when onDestroy clears all of the
     * handler's callbacks.
     */
    private val supervisionRunnable = object : Runnable {
        override fun run() {
            superviseAvailability()
            handler.postDelayed(this, SUPERVISION_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        repository = SafeeCaseRepository(this)
        store = SecureDeviceStore(this)
        bleService = SafeeCaseBleService(
            context = this,
            repository = repository,
            listener = object : SafeeCaseBleService.Listener {
                override fun onConnected() {
                    appendSafeeHistoryDebounced(
                        "Safee Case connecte",
                        repository.deviceName.orEmpty(),
                        CONNECTED_HISTORY_INTERVAL_MS
                    )
                    publishState("Safee Case connecte")
                    updateNotification("Bouton Safee actif")
                }

                override fun onReady() {
                    appendSafeeHistoryDebounced("Service FF00 pret", repository.deviceName.orEmpty(), READY_HISTORY_INTERVAL_MS)
                    publishState("Safee Case pret")
                }

                override fun onDisconnected(status: Int) {
                    appendSafeeHistoryDebounced(
                        "Safee Case deconnecte",
                        "GATT $status",
                        DISCONNECTED_HISTORY_INTERVAL_MS
                    )
                    updateNotification("Bouton Safee: reconnexion silencieuse")
                    scheduleReconnect()
                }

                override fun onValue(value: SafeeCaseParsedValue) {
                    handleParsedValue(value)
                }

                override fun onError(message: String) {
                    // A missing FF00 service is treated as a wrong pairing. The association is
                    // dropped and the service stops, with no reconnect, unlike the generic error
                    // path below.
                    if (message.contains("Service FF00 absent", ignoreCase = true)) {
                        appendSafeeHistoryDebounced(
                            "Association Safee rejetee",
                            "Service FF00 absent sur le peripherique associe.",
                            ERROR_HISTORY_INTERVAL_MS
                        )
                        repository.forget()
                        publishState("Safee Case non associe: service FF00 absent")
                        updateNotification("Associer un Safee Case")
                        stopSelf()
                        return
                    }
                    appendSafeeHistoryDebounced("Safee Case erreur", message, ERROR_HISTORY_INTERVAL_MS)
                    publishState("Safee Case indisponible")
                    updateNotification("Bouton Safee indisponible")
                    scheduleReconnect()
                }
            }
        )
        createNotificationChannel()
        startSafeeForeground("Bouton Safee actif")
        handler.post(supervisionRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When the setting is off, every action except ACTION_STOP is refused. repository.enabled
        // is also cleared, so the return value below no longer requests a sticky restart.
        if (!store.isSafeeCaseExternalButtonEnabled && intent?.action != ACTION_STOP) {
            repository.enabled = false
            stopSelf()
            return START_NOT_STICKY
        }

        when (intent?.action) {
            // The test goes through the same handleAlarmOn path as a real button press, so it is
            // ignored while another trigger is still in progress.
            ACTION_TEST_TRIGGER -> {
                appendSafeeHistory("Test declenchement Safee", "Demande utilisateur")
                handleAlarmOn("test")
            }
            ACTION_STOP -> {
                stopSelf()
                return START_NOT_STICKY
            }
            else -> startMonitoring()
        }
        // START_STICKY only when there is an enabled, associated device to reconnect to after the
        // process is killed.
        return if (repository.enabled && !repository.deviceAddress.isNullOrBlank()) START_STICKY else START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Removes the supervision loop and any pending reconnect before the BLE stop, so
        // startMonitoring cannot run against a stopped service.
        handler.removeCallbacksAndMessages(null)
        bleService.stop()
        // Cancels any in-flight SOS coroutine launched by handleAlarmOn.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Checks the setting, then repository.enabled, then the address, in that order. Only the
     * no-address case keeps the service alive, showing an "associate" notification while
     * superviseAvailability returns early.
     */
    private fun startMonitoring() {
        if (!store.isSafeeCaseExternalButtonEnabled) {
            repository.enabled = false
            repository.connectionState = SafeeCaseConnectionState.DISABLED
            updateNotification("Bouton Safee desactive")
            stopSelf()
            return
        }
        if (!repository.enabled) {
            repository.connectionState = SafeeCaseConnectionState.DISABLED
            updateNotification("Bouton Safee desactive")
            stopSelf()
            return
        }
        if (repository.deviceAddress.isNullOrBlank()) {
            repository.connectionState = SafeeCaseConnectionState.NOT_ASSOCIATED
            updateNotification("Associer un Safee Case")
            return
        }
        updateNotification("Bouton Safee: connexion")
        bleService.startMonitoring()
    }

    private fun handleParsedValue(value: SafeeCaseParsedValue) {
        when (value) {
            is SafeeCaseParsedValue.AlarmEvent -> {
                appendSafeeHistory(value.raw, "FF01")
                when {
                    // Both the raw text and the parsed alarmOn flag must agree before an SOS is
                    // started.
                    value.raw == "Alarm_ON" && value.alarmOn -> {
                        lastFf01AlarmOnAt = System.currentTimeMillis()
                        handleAlarmOn("ff01")
                    }
                    // Alarm_OFF is only recorded and published and does not cancel a running SOS
                    // request.
                    value.raw == "Alarm_OFF" -> {
                        repository.alarmState = value.raw
                        appendSafeeHistory("Alarm_OFF detecte", "Le SOS reste controle par SafeReturn.")
                        publish("Fin alarme bouton Safee detectee", "ALARM_OFF")
                    }
                }
            }
            is SafeeCaseParsedValue.Battery -> {
                val previous = repository.batteryPercent
                repository.batteryPercent = value.percent
                // A null percent is stored but never logged. A known value is logged only when it
                // differs, so repeated reads of the same level stay silent.
                if (value.percent != null && value.percent != previous) {
                    appendSafeeHistory("Batterie Safee : ${value.percent} %")
                    publish("Batterie Safee : ${value.percent} %", "BATTERY")
                }
            }
            is SafeeCaseParsedValue.AlarmState -> {
                // The previous state is read before it is overwritten, so a repeated FF04 Alarm_ON
                // does not trigger again.
                val previous = repository.alarmState
                repository.alarmState = value.raw
                when (value.raw) {
                    "Alarm_OFF" -> {
                        appendSafeeHistory("Alarm_OFF detecte", "Etat FF04")
                        publish("Fin alarme bouton Safee detectee", "ALARM_OFF")
                    }
                    "Alarm_ON" -> {
                        // FF04 only triggers when no FF01 Alarm_ON arrived shortly before
                        if (previous != "Alarm_ON" &&
                            System.currentTimeMillis() - lastFf01AlarmOnAt > FF04_FALLBACK_WINDOW_MS
                        ) {
                            // Example: FF01 Alarm_ON at t=1000 and FF04 Alarm_ON at t=3000 gives
                            // 2000 ≤ 5000, which is skipped. FF04 alone at t=7000 gives 6000 >
                            // 5000, which triggers with source "ff04".
                            appendSafeeHistory("Alarm_ON detecte", "Etat FF04 sans notification FF01 recente")
                            handleAlarmOn("ff04")
                        }
                    }
                }
            }
            is SafeeCaseParsedValue.SilentState -> {
                if (repository.silentState != value.raw) {
                    repository.silentState = value.raw
                    appendSafeeHistory("Mode silencieux Safee", value.raw)
                    publish("Mode silencieux Safee: ${value.raw}", "SILENT")
                }
            }
            is SafeeCaseParsedValue.Firmware -> {
                if (value.raw.isNotBlank() && repository.firmwareVersion != value.raw) {
                    repository.firmwareVersion = value.raw
                    appendSafeeHistory("Firmware Safee : ${value.raw}")
                    publish("Firmware Safee : ${value.raw}", "FIRMWARE")
                }
            }
            else -> Unit
        }
    }

    /**
     * Logs and publishes the alarm, then asks SafeeCaseSosAdapter for the SOS workflow on the main
     * scope. Only the Requested result changes the notification, and failures are logged and
     * published as SOS_FAILED; a cancellation by onDestroy is no failure.
     */
    private fun handleAlarmOn(source: String) {
        if (triggerInProgress) return
        triggerInProgress = true
        appendSafeeHistory("Alarm_ON recu", source)
        publish("Alarm_ON Safee recu", "ALARM_ON")
        scope.launch {
            try {
                // A fresh adapter is built for every trigger from this service and the shared
                // store.
                val result = SafeeCaseSosAdapter(this@SafeeCaseForegroundService, store).triggerFromAlarmOn()
                if (result == SafeeCaseSosResult.Requested) {
                    updateNotification("Workflow SOS Safee demande")
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (throwable: Exception) {
                appendSafeeHistory("Echec SOS Safee", throwable.message.orEmpty())
                publish("Echec SOS Safee: ${throwable.message}", "SOS_FAILED")
                updateNotification("Echec SOS Safee")
            } finally {
                // Cleared in finally, so both success and failure re-arm the trigger.
                triggerInProgress = false
            }
        }
    }

    /**
     * Called every 30 s and needs an enabled, associated device that has been seen at least once.
     * Example: last seen 70 s ago exceeds 60 s, so the device is marked unavailable once. After 16
     * min, and with supervision enabled, a long-absence entry is added.
     */
    private fun superviseAvailability() {
        if (!repository.enabled || repository.deviceAddress.isNullOrBlank()) return
        val lastSeen = repository.lastSeenAt
        // A lastSeenAt of zero or less means the device has never been seen, so there is no
        // absence to measure.
        if (lastSeen <= 0L) return
        val now = System.currentTimeMillis()
        if (now - lastSeen > UNAVAILABLE_AFTER_MS) {
            // Publishes only on the transition into UNAVAILABLE, not on every 30 s tick.
            if (repository.connectionState != SafeeCaseConnectionState.UNAVAILABLE) {
                repository.markUnavailable()
                publish("Bouton Safee indisponible", "UNAVAILABLE")
                updateNotification("Bouton Safee indisponible")
            }
        }
        if (repository.supervisionEnabled && now - lastSeen > LONG_ABSENCE_AFTER_MS) {
            // Rate limit: after a notice at time N, the next one can come only once more than
            // 900000 ms have passed since N, even while the absence continues.
            if (now - repository.lastLongAbsenceNotifiedAt > LONG_ABSENCE_AFTER_MS) {
                repository.lastLongAbsenceNotifiedAt = now
                appendSafeeHistory("Safee Case indisponible", "Absence superieure a 15 min")
                publish("Safee Case indisponible depuis 15 min", "LONG_ABSENCE")
            }
        }
    }

    /**
     * Any pending reconnect is replaced, so a burst of disconnect and error callbacks produces one
     * startMonitoring call 5 s after the last of them.
     */
    private fun scheduleReconnect(delayMillis: Long = RECONNECT_DELAY_MS) {
        if (!repository.enabled || repository.deviceAddress.isNullOrBlank()) return
        reconnectRunnable?.let(handler::removeCallbacks)
        reconnectRunnable = Runnable { startMonitoring() }.also {
            handler.postDelayed(it, delayMillis)
        }
    }

    private fun appendSafeeHistory(title: String, detail: String = "") {
        appendAppHistory(store, "SAFEE_CASE", title, detail)
    }

    private fun appendSafeeHistoryDebounced(title: String, detail: String = "", minimumIntervalMillis: Long) {
        val now = System.currentTimeMillis()
        // The title selects the timestamp slot. Errors and rejected associations share one slot,
        // and any other title, including "Service FF00 pret", uses the ready slot.
        val lastAt = when (title) {
            "Safee Case connecte" -> lastConnectedHistoryAt
            "Safee Case deconnecte" -> lastDisconnectedHistoryAt
            "Safee Case erreur", "Association Safee rejetee" -> lastErrorHistoryAt
            else -> lastReadyHistoryAt
        }
        // Example: a "connecte" entry at t followed by another at t+120000 gives 120000 < 300000,
        // so the second is dropped.
        if (now - lastAt < minimumIntervalMillis) return

        appendSafeeHistory(title, detail)
        when (title) {
            "Safee Case connecte" -> lastConnectedHistoryAt = now
            "Safee Case deconnecte" -> lastDisconnectedHistoryAt = now
            "Safee Case erreur", "Association Safee rejetee" -> lastErrorHistoryAt = now
            else -> lastReadyHistoryAt = now
        }
    }

    private fun publishState(message: String) {
        val now = System.currentTimeMillis()
        // An identical message within 60 s is dropped. A different message is always published and
        // restarts the window.
        if (message == lastStateMessage && now - lastStateMessageAt < STATE_PUBLISH_INTERVAL_MS) return

        lastStateMessage = message
        lastStateMessageAt = now
        publish(message)
    }

    private fun publish(message: String, action: String? = null) {
        MobileInteractionBus.publishSafeeCase(SafeeCaseUpdate(message, action))
    }

    private fun startSafeeForeground(text: String) {
        // From API 34 the service type is passed explicitly. If that call throws, it falls back to
        // the untyped startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                startForeground(
                    NOTIFICATION_ID,
                    notification(text),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                )
                return
            } catch (error: Throwable) {
                startForeground(NOTIFICATION_ID, notification(text))
            }
        } else {
            startForeground(NOTIFICATION_ID, notification(text))
        }
    }

    private fun updateNotification(text: String) {
        // Reusing NOTIFICATION_ID replaces the ongoing foreground notification's text rather than
        // adding a new one.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT means every rebuild reuses the same
        // PendingIntent that opens MainActivity.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return notificationBuilder(CHANNEL_ID)
            .setContentTitle("Bouton Safee actif")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. Older versions build without one in
        // notificationBuilder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Bouton Safee",
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    private fun notificationBuilder(channelId: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, channelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }

    companion object {
        /**
         * ACTION_START is not matched in onStartCommand, so it reaches the else branch and
         * startMonitoring like any other non-stop, non-test action.
         */
        const val ACTION_START = "fr.quatania.sos.safee.action.START"
        const val ACTION_STOP = "fr.quatania.sos.safee.action.STOP"
        const val ACTION_TEST_TRIGGER = "fr.quatania.sos.safee.action.TEST_TRIGGER"
        private const val NOTIFICATION_ID = 8461
        private const val CHANNEL_ID = "safee_case"
        private const val UNAVAILABLE_AFTER_MS = 60_000L
        /**
         * 15 × 60 × 1000 = 900000 ms. It is used both as the absence threshold and as the minimum
         * gap between long-absence notices.
         */
        private const val LONG_ABSENCE_AFTER_MS = 15L * 60L * 1000L
        private const val RECONNECT_DELAY_MS = 5_000L
        private const val SUPERVISION_INTERVAL_MS = 30_000L
        private const val FF04_FALLBACK_WINDOW_MS = 5_000L
        private const val READY_HISTORY_INTERVAL_MS = 5L * 60L * 1000L
        private const val CONNECTED_HISTORY_INTERVAL_MS = 5L * 60L * 1000L
        private const val DISCONNECTED_HISTORY_INTERVAL_MS = 5L * 60L * 1000L
        private const val ERROR_HISTORY_INTERVAL_MS = 15L * 60L * 1000L
        private const val STATE_PUBLISH_INTERVAL_MS = 60_000L

        fun start(context: Context) {
            // Does nothing when the external button setting is off, so no foreground start is
            // requested that onStartCommand would immediately stop.
            if (!SecureDeviceStore(context).isSafeeCaseExternalButtonEnabled) return
            ContextCompat.startForegroundService(
                context,
                Intent(context, SafeeCaseForegroundService::class.java).setAction(ACTION_START)
            )
        }

        fun stop(context: Context) {
            // Uses plain startService because stopping needs no foreground promise. runCatching
            // swallows a refused start, such as the IllegalStateException Android throws for
            // background starts.
            runCatching {
                context.startService(Intent(context, SafeeCaseForegroundService::class.java).setAction(ACTION_STOP))
            }
        }

        fun testTrigger(context: Context) {
            // Same guard as start. The TEST_TRIGGER action makes onStartCommand log a user request
            // and run handleAlarmOn with source "test".
            if (!SecureDeviceStore(context).isSafeeCaseExternalButtonEnabled) return
            ContextCompat.startForegroundService(
                context,
                Intent(context, SafeeCaseForegroundService::class.java).setAction(ACTION_TEST_TRIGGER)
            )
        }
    }
}
