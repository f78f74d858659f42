/*
 * Runs two kinds of background monitoring: an escort realtime link and Bluetooth watching of one
 * external button. The escort path opens a websocket built from stored event, URL and token
 * values, starts a snapshot loop each time the socket opens, and applies risk results only while
 * polling is on. The Bluetooth path combines companion-device observation, a foreground scanner, a
 * background scanner and a watchdog; a companion presence event adds a 12-second burst scan. All
 * fields are used from the main thread, through the handler and the Main-dispatched scope, and
 * both lateinit runnables must be assigned before any monitoring call.
 */
package fr.quatania.sos

import android.app.Service
import android.content.Intent
import android.hardware.SensorEventListener
import android.os.Handler
import android.os.Looper
import android.util.Log
import fr.quatania.sos.bluetooth.BluButtonLockScreenAlert
import fr.quatania.sos.bluetooth.ShellyBluAdvertisementParser
import fr.quatania.sos.bluetooth.ShellyBluBackgroundScanner
import fr.quatania.sos.bluetooth.ShellyBluScanner
import fr.quatania.sos.bluetooth.ShellyCompanionDevice
import fr.quatania.sos.network.EscortRealtimeConnection
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.webrtc.MobileWebRtcSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {
    /**
     * The SupervisorJob keeps one failing coroutine from cancelling the others, and Main keeps
     * coroutines on the same thread as the handler callbacks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var store: SecureDeviceStore
    private var escortRealtime: EscortRealtimeConnection? = null
    private var escortSnapshotJob: Job? = null
    /**
     * Read by onEscortResult, so results that arrive after polling stops are dropped.
     */
    private var escortPolling = false
    private var bluScanner: ShellyBluScanner? = null
    private var bluBackgroundScanner: ShellyBluBackgroundScanner? = null
    /**
     * Kept apart from bluScanner so that ending a burst never stops the main scan.
     */
    private var bluCompanionBurstScanner: ShellyBluScanner? = null
    private lateinit var bluWatchdogRunnable: Runnable
    private lateinit var bluCompanionBurstStopRunnable: Runnable

    private var liveSession: MobileWebRtcSession? = null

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
            activeEscortId = activeEscortId,
            scheduleHandler = { task, delayMs -> handler.postDelayed(task, delayMs) },
            removeHandlerCallback = handler::removeCallbacks,
            onOpen = {
                escortSnapshotJob?.cancel()
                escortSnapshotJob = scope.launch {
                    // The earlier snapshot job was cancelled just above, so each reopen leaves
                    // only one loop running.
                    escortSnapshotLoop(this@SosForegroundService, activeEscortId, api, mobileToken)
                }
            },
            onEscortResult = { result ->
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
            sendEscortHeartbeat(activeEscortId)
            stopEscortPolling()
            // The service stays alive while a live session or a configured button still needs it.
            if (liveSession == null && store.bluButtonAddress.isNullOrBlank()) stopSelf()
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
                onStatus = { message -> updateNotification(message) },
                scanFilters = ShellyBluScanner.bthomeScanFilters(store.bluButtonAddress),
                scanMode = 2,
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
        }, 100)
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
                onStatus = { },
                scanFilters = ShellyBluScanner.bthomeScanFilters(store.bluButtonAddress),
                scanMode = 2,
            ).also { bluCompanionBurstScanner = it }.start()
            // Clearing the field on a failed start lets the next presence event try again.
            if (!started) {
                bluCompanionBurstScanner = null
            }
        }
        // The stop is posted even when the scan failed to start, so the stop runnable still runs
        // after 12 s.
        handler.postDelayed(bluCompanionBurstStopRunnable, 12_000)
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
            address = store.bluButtonAddress,
            onStatus = { message ->
                updateNotification(message)
                MobileInteractionBus.publishBluButton(
                    BluButtonUpdate(
                        detectedAt = store.bluButtonLastDetectedAt,
                        battery = store.bluButtonBattery,
                        status = message,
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
        handler.postDelayed(bluWatchdogRunnable, 15 * 60_000L)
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

    companion object
}
