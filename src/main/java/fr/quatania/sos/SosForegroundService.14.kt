/*
 * Runs as an Android service that keeps a protection notification, an escort check-in prompt and
 * terminal telemetry going for an active SOS event. Device state comes from system services and
 * from a SecureDeviceStore, and buildTerminalTelemetry folds it into one JSON snapshot at call
 * time. A coroutine on a main-thread scope with a supervisor job sends that telemetry, and only
 * one such job runs at a time. The siren key written when deterrence audio starts is the same
 * value activeSiren later matches to recover the event and its source. The store is lateinit, so
 * every path that reads it needs it assigned first.
 */
package fr.quatania.sos

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.telephony.TelephonyManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import fr.quatania.sos.bluetooth.ShellyBluPresenceTracker
import fr.quatania.sos.storage.SecureDeviceStore
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class SosForegroundService : Service(), SensorEventListener {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings; with Dispatchers.Main,
     * launched work runs on the main thread unless it switches dispatcher itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Must be assigned before activeSiren, the telemetry methods or the check-in prompt run;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var store: SecureDeviceStore
    /**
     * Epoch milliseconds of the last shock; while null, last_shock_at is sent as JSON null.
     */
    private var lastShockAt: Long? = null

    /**
     * Sent as movement_status; while null the key is left out entirely, because JSONObject.put
     * with a null value removes the mapping instead of storing JSON null.
     */
    private var movementStatus: String? = null
    private var terminalTelemetryJob: Job? = null
    /**
     * Becomes true whenever showCheckInNotification posts the prompt, even in quiet mode.
     */
    private var checkInNotificationShown = false

    /**
     * Start-only service: returning null means clients cannot bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onSensorChanged(event: SensorEvent) {}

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
    private fun startSosDeterrenceAudio(eventId: String, source: SosSirenSource) {
        if (!store.canPlaySiren(source)) return
        store.activeSirenKey = "${source.name}:$eventId"
        try {
            getDeterrenceAudio().start()
        } catch (_: Throwable) {
        }
    }

    /**
     * Stops audio only; activeSirenKey keeps its value, and any Throwable from stop is swallowed.
     */
    private fun stopSosDeterrenceAudio() {
        try {
            getDeterrenceAudio().stop()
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
            runTerminalTelemetry(baseUrl, token)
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
     * The latest escort fix is preferred over a peeked recent fix for GPS accuracy. Despite its
     * local name, the returned object is the whole payload, with permissions nested under one key.
     */
    private fun buildTerminalTelemetry(): JSONObject {
        val latestEscortFix = getCriticalLocation().latestEscortFix()
        val latestFix = latestEscortFix ?: getCriticalLocation().peekRecentFix()
        val networkType = networkType()
        val signalDbm = signalDbm()
        val bluetoothManager = getSystemService(BluetoothManager::class.java)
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
        val bluButtonBeaconIntervalMsForState = store.bluButtonBeaconIntervalMs
        // The presence state is derived from registration, radio state, last detection time and
        // the expected beacon interval.
        val shellyState = ShellyBluPresenceTracker.state(
            bluButtonRegistered,
            bluetoothEnabled,
            bluButtonLastDetectedAt,
            bluButtonBeaconIntervalMsForState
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
        val network = JSONObject()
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
        return network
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
        if (Build.VERSION.SDK_INT < 29) return "ALWAYS"
        val background = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        return if (background) "ALWAYS" else "WHILE_IN_USE"
    }

    /**
     * API 28 added a single location switch; older versions count location as on if either the GPS
     * or the network provider is on. Any failure yields false, which makes gps_status DISABLED.
     */
    private fun isLocationEnabled(): Boolean = try {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (Build.VERSION.SDK_INT >= 28) manager.isLocationEnabled else manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (_: Throwable) { false }

    /**
     * NetworkCapabilities.signalStrength exists only from API 29. Int.MIN_VALUE is its unspecified
     * value and becomes null, as do older versions and any failure.
     */
    private fun signalDbm(): Int? = try {
        if (Build.VERSION.SDK_INT >= 29) {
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
            when (getSystemService(TelephonyManager::class.java).dataNetworkType) {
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
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(channel)
    }

    /**
     * Both actions start this service with distinct request codes, so FLAG_UPDATE_CURRENT
     * refreshes each without replacing the other. The fixed id 8405 makes a repeat call replace
     * the prompt instead of stacking a second one. Quiet mode is passed to the sound builder and
     * also skips vibration.
     */
    private fun showCheckInNotification(quiet: Boolean = false) {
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
        getSystemService(NotificationManager::class.java).notify(8405, builder.build())
        if (!quiet) vibrate(longArrayOf(0, 300, 180, 300))
    }

    /**
     * Reposts under id 84, so the ongoing notification changes its text in place.
     */
    private fun updateNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(84, notification(text))
    }

    /**
     * Marked ongoing so the user cannot swipe it away. It uses the sos_protection channel, so on
     * API 26 and later createChannel must already have run.
     */
    private fun notification(text: String): Notification {
        val notification = notificationBuilder("sos_protection")
            .setContentTitle("FTD84 Protection active")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setOngoing(true)
            .build()
        return notification
    }

    /**
     * The channel constructor exists only from API 26; on earlier versions channelId is ignored.
     */
    private fun notificationBuilder(channelId: String) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channelId) else Notification.Builder(this)

    companion object {
    }
}
