/*
 * Keeps a Bluetooth LE scan running that delivers matches to Wkf300ScanReceiver through a
 * broadcast PendingIntent, so results arrive without an in-process callback. start() checks the
 * Android version, permission, adapter, enabled state and scanner in turn, reports each failure
 * through onError and returns false, then registers the scan and sets the scanning flag only on a
 * zero status. stop() cancels by building the PendingIntent again with the same request code,
 * target and action, so the system finds the one given to startScan. The scanning flag lives only
 * in this instance, so another instance does not know about a scan started here.
 */
package fr.quatania.sos.ble.wkf300

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

class Wkf300BlePendingIntentScanner(
    context: Context,
    private val filters: List<ScanFilter> = Wkf300BleScanner.scanFilters(),
    private val onError: (String) -> Unit,
) {
    private val appContext = context.applicationContext
    private val bluetoothManager by lazy { appContext.getSystemService(BluetoothManager::class.java) }
    private var scanning = false

    fun start(): Boolean {
        // PendingIntent-based scans need API 26 (O); below that, start returns false without
        // calling onError.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        // Repeated calls while a scan is registered return true without registering a second scan.
        if (scanning) return true
        if (!hasScanPermission()) {
            onError("Permission Bluetooth requise pour surveiller le WKF300")
            return false
        }

        val adapter = bluetoothManager?.adapter
        if (adapter == null) {
            onError("Bluetooth indisponible")
            return false
        }
        if (!adapter.isEnabled) {
            onError("Bluetooth desactive")
            return false
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            onError("Scanner BLE indisponible")
            return false
        }

        // Exceptions from building the settings or from startScan are caught, passed to onError
        // with their message, and turned into false.
        return runCatching {
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setReportDelay(0L)
                .build()
            // This startScan overload returns an int status: 0 means success, and any other value
            // is passed to onError as the code.
            val result = scanner.startScan(filters, settings, pendingIntent())
            if (result == 0) {
                scanning = true
            } else {
                onError("Surveillance WKF300 indisponible (code $result)")
                return@runCatching false
            }
            true
        }.onFailure { error ->
            onError("Surveillance WKF300 impossible: ${error.message}")
        }.getOrDefault(false)
    }

    fun stop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (!hasScanPermission()) return
        // Failures while stopping are swallowed, and the flag is cleared either way.
        runCatching {
            bluetoothManager?.adapter?.bluetoothLeScanner?.stopScan(pendingIntent())
        }
        scanning = false
    }

    private fun pendingIntent(): PendingIntent {
        // Mutable so the system can attach the scan results to the broadcast
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            // From API 31 (S) every PendingIntent must declare its mutability. Earlier versions
            // are mutable by default, so 0 is added there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val intent = Intent(appContext, Wkf300ScanReceiver::class.java)
            .setAction(ACTION_WKF300_SCAN_RESULT)
        return PendingIntent.getBroadcast(appContext, PENDING_INTENT_REQUEST_CODE, intent, flags)
    }

    private fun hasScanPermission(): Boolean {
        // From Android 12 a scan needs BLUETOOTH_SCAN; earlier versions need fine location to
        // receive BLE scan results.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.BLUETOOTH_SCAN,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    companion object {
        const val ACTION_WKF300_SCAN_RESULT = "fr.quatania.sos.wkf300.action.SCAN_RESULT"
        private const val PENDING_INTENT_REQUEST_CODE = 8463
    }
}
