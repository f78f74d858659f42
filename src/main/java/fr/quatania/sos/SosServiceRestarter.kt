/*
 * Decides which external-button monitors are configured, then either starts their foreground
 * services at once or arms one AlarmManager alarm that later broadcasts to
 * SosServiceRestartReceiver. Every public entry point reads SecureDeviceStore first and returns
 * early when no Shelly, WKF300 or Safee monitor qualifies. schedule, scheduleWatchdog and cancel
 * all build the same PendingIntent, so at most one restart alarm is pending and the latest call
 * replaces the earlier one.
 */
package fr.quatania.sos

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import fr.quatania.sos.ble.safee.SafeeCaseForegroundService
import fr.quatania.sos.ble.safee.SafeeCaseRepository
import fr.quatania.sos.ble.wkf300.Wkf300BleForegroundService
import fr.quatania.sos.ble.wkf300.Wkf300Repository
import fr.quatania.sos.bluetooth.ShellyCompanionDevice
import fr.quatania.sos.storage.SecureDeviceStore

/** Planifie la relance automatique des services de bouton externe. */
internal object SosServiceRestarter {
    private const val LOG_TAG = "SosServiceRestarter"
    private const val RESTART_DELAY_MS = 10_000L
    /**
     * 5 * 60 * 1000 = 300 000 ms, used while an event or escort is active; the idle delay works
     * out to 3 600 000 ms.
     */
    private const val ACTIVE_WATCHDOG_DELAY_MS = 5 * 60 * 1000L
    private const val IDLE_WATCHDOG_DELAY_MS = 60 * 60 * 1000L
    /**
     * The fixed request code, action and receiver make every restartPendingIntent call resolve to
     * the same PendingIntent, because extras play no part in that match.
     */
    private const val RESTART_REQUEST_CODE = 8407
    private const val ACTION_RESTART_SERVICE = "fr.quatania.sos.action.RESTART_SERVICE"
    private const val EXTRA_REASON = "restart_reason"

    /**
     * Returns true when at least one service start did not throw; returns false when the store
     * cannot be opened, nothing qualifies or every start fails.
     */
    fun startNow(context: Context, reason: String): Boolean {
        val store = runCatching { SecureDeviceStore(context) }.getOrNull() ?: return false
        // Shelly qualifies from the stored flag and address alone; the other two also need their
        // repository checks.
        val needsShelly = store.isShellyExternalButtonEnabled && !store.bluButtonAddress.isNullOrBlank()
        val needsWkf = store.isWkf300ExternalButtonEnabled && hasWkf300Monitor(context)
        val needsSafee = store.isSafeeCaseExternalButtonEnabled && hasSafeeCaseMonitor(context)
        if (!needsShelly
            && !needsWkf
            && !needsSafee
        ) {
            return false
        }
        var started = false
        if (needsShelly) {
            // This call sits outside runCatching, unlike the service starts, so an exception here
            // leaves startNow.
            ShellyCompanionDevice.startObserving(context, store.bluButtonAddress)
            started = runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, SosForegroundService::class.java)
                        .setAction("fr.quatania.sos.action.START_BLU_MONITOR")
                        .putExtra(EXTRA_REASON, reason),
                )
                true
            }.onFailure {
                Log.e(LOG_TAG, "Echec du redemarrage protection Bluetooth: $reason", it)
            }.getOrDefault(false)
        }
        if (needsWkf) {
            // The trailing || started keeps an earlier success: if Shelly started and WKF300
            // throws, started stays true. The Safee block follows the same rule.
            started = runCatching {
                Wkf300BleForegroundService.start(context)
                true
            }.onFailure {
                Log.e(LOG_TAG, "Echec du redemarrage WKF300: $reason", it)
            }.getOrDefault(false) || started
        }
        if (needsSafee) {
            started = runCatching {
                SafeeCaseForegroundService.start(context)
                true
            }.onFailure {
                Log.e(LOG_TAG, "Echec du redemarrage Safee: $reason", it)
            }.getOrDefault(false) || started
        }
        if (started) {
            Log.i(LOG_TAG, "Service de protection demarre: $reason")
        }
        return started
    }

    /**
     * Arms the shared alarm delayMs from now (10 000 ms by default) on the elapsed-realtime clock
     * and wakes the device even when idle; it replaces a pending watchdog.
     */
    fun schedule(context: Context, reason: String, delayMs: Long = RESTART_DELAY_MS) {
        val store = runCatching { SecureDeviceStore(context) }.getOrNull() ?: return
        val shelly = store.isShellyExternalButtonEnabled && !store.bluButtonAddress.isNullOrBlank()
        val wkf = store.isWkf300ExternalButtonEnabled && hasWkf300Monitor(context)
        val safee = store.isSafeeCaseExternalButtonEnabled && hasSafeeCaseMonitor(context)
        if (!shelly && !wkf && !safee) return
        context.getSystemService(AlarmManager::class.java)!!
            .setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs,
                restartPendingIntent(context, reason),
            )
        Log.i(LOG_TAG, "Relance de protection programmee: $reason")
    }

    fun scheduleWatchdog(context: Context) {
        val store = runCatching { SecureDeviceStore(context) }.getOrNull() ?: return
        val shelly = store.isShellyExternalButtonEnabled && !store.bluButtonAddress.isNullOrBlank()
        val wkf = store.isWkf300ExternalButtonEnabled && hasWkf300Monitor(context)
        val safee = store.isSafeeCaseExternalButtonEnabled && hasSafeeCaseMonitor(context)
        if (!shelly && !wkf && !safee) return
        // An active event id or escort id selects the 5-minute wakeup alarm. Otherwise a 60-minute
        // non-wakeup alarm is set, which is delivered only once the device is awake for another
        // reason.
        val active = store.activeEventId != null || store.activeEscortId != null
        val delayMs = if (active) ACTIVE_WATCHDOG_DELAY_MS else IDLE_WATCHDOG_DELAY_MS
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        val triggerAt = SystemClock.elapsedRealtime() + delayMs
        val pending = restartPendingIntent(context, "watchdog")
        if (active) {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                pending,
            )
        } else {
            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME,
                triggerAt,
                pending,
            )
        }
        Log.i(LOG_TAG, "Watchdog protection programme: ${if (active) "actif" else "repos basse consommation"}")
    }

    /**
     * Cancellation matches on action, receiver and request code, so the "cancelled" extra does not
     * have to equal the scheduled reason.
     */
    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java)!!
            .cancel(restartPendingIntent(context, "cancelled"))
    }

    /**
     * FLAG_UPDATE_CURRENT rewrites the extra on the existing PendingIntent, so the receiver sees
     * the reason from the most recent call.
     */
    private fun restartPendingIntent(context: Context, reason: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
        RESTART_REQUEST_CODE,
            Intent(context, SosServiceRestartReceiver::class.java)
                .setAction(ACTION_RESTART_SERVICE)
                .putExtra(EXTRA_REASON, reason),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Needs the store flag, an enabled repository and at least one enabled profile. Any exception
     * yields false, which leaves WKF300 out.
     */
    private fun hasWkf300Monitor(context: Context): Boolean {
        return runCatching {
            val repository = Wkf300Repository(context)
            SecureDeviceStore(context).isWkf300ExternalButtonEnabled && repository.enabled &&
                repository.profiles().any { it.enabled }
        }.getOrDefault(false)
    }

    /**
     * Needs the Safee flag, an enabled repository and a non-blank device address; exceptions count
     * as false.
     */
    private fun hasSafeeCaseMonitor(context: Context): Boolean = runCatching {
        val repository = SafeeCaseRepository(context)
        SecureDeviceStore(context).isSafeeCaseExternalButtonEnabled &&
            repository.enabled && !repository.deviceAddress.isNullOrBlank()
    }.getOrDefault(false)

    /**
     * Reads the reason that the restart broadcast carries and falls back to "alarm" when the
     * intent has none.
     */
    fun reason(intent: Intent): String = intent.getStringExtra(EXTRA_REASON) ?: "alarm"
}
