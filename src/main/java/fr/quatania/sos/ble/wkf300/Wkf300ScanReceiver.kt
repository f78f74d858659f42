/*
 * Handles the broadcast from the BLE scan and forwards matching beacons to
 * Wkf300BleForegroundService. Two switches gate the work in order: the external-button flag in
 * SecureDeviceStore, then the repository's enabled flag. Each scan result goes through
 * Wkf300EddystoneParser and then Wkf300Repository.findAssociated, and only a beacon that parses
 * and matches an associated device produces a service intent.
 */
package fr.quatania.sos.ble.wkf300

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import fr.quatania.sos.storage.SecureDeviceStore

/**
 * Récepteur déclenché par le PendingIntent du balayage BLE.
 *
 * Transmet au service WKF300 les annonces des boutons associés.
 */
class Wkf300ScanReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // This runs before any extra is read, so while the button is disabled even scan errors are
        // ignored and the service is not started.
        if (!SecureDeviceStore(context).isWkf300ExternalButtonEnabled) return

        // A missing error extra reads as 0 and counts as success; any other code is logged and the
        // service is started, and the result list is not read.
        val error = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
        if (error != 0) {
            Log.e(LOG_TAG, "Erreur scan WKF300 PendingIntent: $error")
            Wkf300BleForegroundService.start(context)
            return
        }
        // API 33 and later use the typed lookup, while older versions use the deprecated untyped
        // one; orEmpty turns a missing list into an empty one, so the loop does nothing.
        val results = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                ScanResult::class.java,
            ).orEmpty()
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT).orEmpty()
        }

        // Le service ne se réveille que pour un appareil associé.
        val repository = Wkf300Repository(context)
        if (!repository.enabled) return
        // If a batch holds several associated beacons, one intent is sent per beacon, in list
        // order.
        results.forEach { result ->
            val beacon = Wkf300EddystoneParser.parse(result) ?: return@forEach
            if (repository.findAssociated(beacon) == null) return@forEach
            // The service reads the beacon back field by field, so this action and these key
            // strings must match what it expects; serviceUuid and frameType are not sent.
            val serviceIntent = Intent(context, Wkf300BleForegroundService::class.java).apply {
                action = "fr.quatania.sos.wkf300.action.HANDLE_SCAN_RESULT"
                putExtra("wkf300_device_address", beacon.deviceAddress)
                putExtra("wkf300_device_name", beacon.deviceName)
                putExtra("wkf300_namespace", beacon.namespace)
                putExtra("wkf300_instance_id", beacon.instanceId)
                putExtra("wkf300_instance_prefix", beacon.instancePrefix)
                putExtra("wkf300_tx_power", beacon.txPower)
                putExtra("wkf300_reserved", beacon.reserved)
                putExtra("wkf300_rssi", beacon.rssi)
                putExtra("wkf300_timestamp", beacon.timestamp)
            }
            // startService d'abord, startForegroundService en repli si le premier échoue.
            runCatching { context.startService(serviceIntent) }
                .recoverCatching { ContextCompat.startForegroundService(context, serviceIntent) }
                .onFailure { Log.e(LOG_TAG, "Transmission WKF300 impossible", it) }
        }
    }

    companion object {
        private const val LOG_TAG = "Wkf300ScanReceiver"
    }
}
