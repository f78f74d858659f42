/*
 * Starts and stops a BLE scan whose matches are delivered by a PendingIntent broadcast to
 * ShellyBluScanReceiver rather than to a callback object. start checks the Android version, the
 * permissions, the adapter state and the scanner, in that order, and reports the first failure
 * through onError before returning false. stop must rebuild the same PendingIntent (same receiver,
 * action and request code) so the system can match and cancel the scan. The scanning flag belongs
 * to this instance only, so isScanning reflects only the calls made through it.
 */
package fr.quatania.sos.bluetooth

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

class ShellyBluBackgroundScanner(
    private val context: Context,
    private val deviceAddress: String?,
    private val onError: (String) -> Unit
) {
    private val bluetoothManager by lazy {
        context.getSystemService(BluetoothManager::class.java)!!
    }
    private var scanning = false

    fun start(): Boolean {
        // Repeat calls do nothing while a scan started here is flagged active; only stop clears
        // the flag.
        if (scanning) return true
        // Scanning with a PendingIntent needs API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            onError("Surveillance Bluetooth verrouillee requiert Android 8 ou plus")
            return false
        }
        if (!hasBluetoothPermissions()) {
            onError("Permissions Bluetooth Scan et Connexion requises")
            return false
        }
        val adapter = bluetoothManager.adapter
        if (adapter == null || !adapter.isEnabled) {
            onError("Activez le Bluetooth du telephone")
            return false
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            onError("Scanner Bluetooth indisponible")
            return false
        }

        return try {
            // Results are delivered to ShellyBluScanReceiver, even while the app is in the background
            val result = scanner.startScan(
                ShellyBluScanner.bthomeScanFilters(deviceAddress),
                ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                    .setReportDelay(0)
                    .build(),
                scanPendingIntent()
            )
            // This startScan overload returns an int status: zero means success, and any other
            // value is put into the error message.
            if (result != 0) {
                onError("Surveillance Bluetooth indisponible (code $result)")
                false
            } else {
                scanning = true
                Log.i(LOG_TAG, "Surveillance BLE PendingIntent BTHome reactive active")
                true
            }
        } catch (error: SecurityException) {
            onError("Permission Bluetooth refusee")
            false
        } catch (error: IllegalStateException) {
            onError(error.message ?: "Bluetooth indisponible")
            false
        }
    }

    fun stop() {
        // Returns early without clearing the flag when the platform or the permissions rule out
        // the call, so isScanning can stay true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !hasBluetoothPermissions()) return
        // Failures while stopping are swallowed, so the flag below is still cleared.
        runCatching {
            bluetoothManager.adapter
                ?.bluetoothLeScanner
                ?.stopScan(scanPendingIntent())
        }
        scanning = false
    }

    val isScanning: Boolean
        get() = scanning

    private fun scanPendingIntent(): PendingIntent {
        // From Android 12 the PendingIntent must be mutable so the system can add the scan results
        // as extras; FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this request code.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        val intent = Intent(context, ShellyBluScanReceiver::class.java)
            .setAction(ACTION_BLU_SCAN_RESULT)
        // start and stop both build this intent, so the request code and action must stay
        // identical for stopScan to find the scan.
        return PendingIntent.getBroadcast(context, PENDING_INTENT_REQUEST_CODE, intent, flags)
    }

    private fun hasBluetoothPermissions(): Boolean {
        // Android 12 and later need the scan and connect permissions; earlier releases need fine
        // location for BLE scans.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            ).all { permission ->
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            }
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    companion object {
        private const val ACTION_BLU_SCAN_RESULT = "fr.quatania.sos.action.BLU_SCAN_RESULT"
        private const val LOG_TAG = "ShellyBluScanner"
        private const val PENDING_INTENT_REQUEST_CODE = 8402
    }
}
