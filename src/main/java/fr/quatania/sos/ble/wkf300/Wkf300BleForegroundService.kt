/*
 * Keeps the WKF300 buttons watched in the background: a PendingIntent scan filtered on the
 * associated profiles wakes Wkf300ScanReceiver, which hands each beacon of an associated button to
 * this service. A beacon from an enabled profile whose instance id changed, outside the
 * de-duplication window, is a press: it becomes an external SOS through SosForegroundService and,
 * when enabled, an Ajax panic. A 30 s
 * supervision loop records buttons that stop advertising (missing after 1 min, critical after
 * 15 min) on their profiles and in the app history.
 */
package fr.quatania.sos.ble.wkf300

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import fr.quatania.sos.AppNotificationSound
import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.SosSirenSource
import fr.quatania.sos.ajaxbridge.AjaxExternalPanicSender
import fr.quatania.sos.ajaxbridge.AjaxPanicLocation
import fr.quatania.sos.appendAppHistory
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.storage.SecureDeviceStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class Wkf300BleForegroundService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var repository: Wkf300Repository
    private lateinit var store: SecureDeviceStore

    private val supervisionRunnable = object : Runnable {
        override fun run() {
            superviseProfiles()
            handler.postDelayed(this, SUPERVISION_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        repository = Wkf300Repository(this)
        store = SecureDeviceStore(this)
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification("Surveillance WKF300 active", quiet = true),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        handler.post(supervisionRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!store.isWkf300ExternalButtonEnabled || !repository.enabled || repository.profiles().none { it.enabled }) {
            scanner().stop()
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_HANDLE_SCAN_RESULT) {
            handleBeacon(intent)
        } else {
            // A start after a scan error, a restart or a profile change registers the scan again
            // with the current profiles.
            scanner().run {
                stop()
                start()
            }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The PendingIntent scan outlives the service; only a start with the feature off stops it.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        scope.cancel()
        super.onDestroy()
    }

    private fun scanner() = Wkf300BlePendingIntentScanner(
        this,
        Wkf300BleScanner.monitoringScanFilters(repository.profiles().filter { it.enabled }),
    ) { message ->
        appendAppHistory(store, HISTORY_TYPE, "Surveillance WKF300 indisponible", message)
        updateNotification(message, quiet = true)
    }

    private fun handleBeacon(intent: Intent) {
        val scan = Wkf300ScanResult(
            deviceAddress = intent.getStringExtra("wkf300_device_address") ?: return,
            deviceName = intent.getStringExtra("wkf300_device_name").orEmpty(),
            namespace = intent.getStringExtra("wkf300_namespace").orEmpty(),
            instanceId = intent.getStringExtra("wkf300_instance_id").orEmpty(),
            instancePrefix = intent.getStringExtra("wkf300_instance_prefix").orEmpty(),
            txPower = intent.getIntExtra("wkf300_tx_power", 0),
            reserved = intent.getStringExtra("wkf300_reserved").orEmpty(),
            rssi = intent.getIntExtra("wkf300_rssi", 0),
            timestamp = intent.getLongExtra("wkf300_timestamp", System.currentTimeMillis()),
        )
        val profile = repository.findAssociated(scan) ?: return
        val seen = repository.markSeen(profile, scan).copy(lastKnownInstanceId = scan.instanceId)
        // The button beacons all the time under one instance id (only its prefix identifies the
        // button); a press changes the id's last bytes. A change within the window after a handled
        // press is that same press.
        if (scan.instanceId.equals(profile.lastKnownInstanceId, ignoreCase = true) ||
            scan.timestamp - profile.lastEventAt < Wkf300Constants.DEDUP_WINDOW_MS
        ) {
            repository.saveProfile(seen)
            return
        }
        repository.saveProfile(seen.copy(lastEventAt = scan.timestamp))
        appendAppHistory(store, HISTORY_TYPE, "Appui WKF300", seen.customName)
        updateNotification("Appui ${seen.customName} : SOS demande", quiet = false)
        ContextCompat.startForegroundService(
            this,
            Intent(this, SosForegroundService::class.java)
                .setAction(SosForegroundService.ACTION_TRIGGER_EXTERNAL_SOS)
                .putExtra(SosForegroundService.EXTRA_EXTERNAL_SOURCE, Wkf300Constants.SOURCE)
                .putExtra(SosForegroundService.EXTRA_EXTERNAL_LABEL, Wkf300Constants.DISPLAY_NAME)
                .putExtra(SosForegroundService.EXTRA_EXTERNAL_HISTORY_TYPE, HISTORY_TYPE)
                .apply {
                    if (store.canPlaySiren(SosSirenSource.BLUETOOTH)) {
                        putExtra(SosForegroundService.EXTRA_DETERRENCE_AUDIO, true)
                    }
                },
        )
        if (repository.ajaxPanicEnabled) sendAjaxPanic()
    }

    private fun sendAjaxPanic() {
        scope.launch {
            val locations = CriticalLocationManager.get(this@Wkf300BleForegroundService)
            val location = (locations.peekRecentFix() ?: locations.loadRecentLastKnown())?.let(AjaxPanicLocation::fromFix)
            val result = AjaxExternalPanicSender(this@Wkf300BleForegroundService).trigger(Wkf300Constants.SOURCE, location)
            appendAppHistory(store, HISTORY_TYPE, "Panic Ajax WKF300", result.detail)
        }
    }

    /**
     * A profile seen once and silent for a minute gets missingSince; each absence is written to
     * the history once when missing and once more when critical.
     */
    private fun superviseProfiles() {
        val now = System.currentTimeMillis()
        repository.profiles().filter { it.enabled && it.lastSeenAt > 0L }.forEach { profile ->
            val silentFor = now - profile.lastSeenAt
            if (silentFor <= Wkf300Constants.MISSING_AFTER_MS) return@forEach
            var updated = if (profile.missingSince == 0L) profile.copy(missingSince = now) else profile
            if (updated.lastMissingHistoryAt < updated.missingSince) {
                appendAppHistory(store, HISTORY_TYPE, "WKF300 non detecte", updated.customName)
                updated = updated.copy(lastMissingHistoryAt = now)
            }
            if (silentFor > Wkf300Constants.CRITICAL_MISSING_AFTER_MS &&
                updated.lastCriticalMissingHistoryAt < updated.missingSince
            ) {
                appendAppHistory(store, HISTORY_TYPE, "WKF300 absent depuis 15 min", updated.customName)
                updated = updated.copy(lastCriticalMissingHistoryAt = now)
            }
            if (updated != profile) repository.saveProfile(updated)
        }
    }

    private fun updateNotification(text: String, quiet: Boolean) {
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(text, quiet))
    }

    private fun notification(text: String, quiet: Boolean): Notification {
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return AppNotificationSound.WKF300.builder(this, store, quiet)
            .setContentTitle(if (quiet) "Bouton WKF300 actif" else AppNotificationSound.WKF300.title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val ACTION_START = "fr.quatania.sos.wkf300.action.START"
        private const val ACTION_HANDLE_SCAN_RESULT = "fr.quatania.sos.wkf300.action.HANDLE_SCAN_RESULT"
        private const val HISTORY_TYPE = "WKF300"
        private const val NOTIFICATION_ID = 8464
        private const val SUPERVISION_INTERVAL_MS = 30_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, Wkf300BleForegroundService::class.java).setAction(ACTION_START),
            )
        }
    }
}
