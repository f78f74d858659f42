/*
 * Receives the broadcasts from the PendingIntent scan. After a scan error it asks for monitoring
 * to restart; otherwise it handles each BTHome result in turn. Each result is parsed and dropped
 * unless it comes from the address that SecureDeviceStore holds as associated. A result that
 * carries a button press is stored as pending, passed to the lock-screen alert and forwarded to
 * SosForegroundService. Frames without a press are parsed and filtered but go no further here.
 */
package fr.quatania.sos.bluetooth

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.SosServiceRestarter
import fr.quatania.sos.storage.SecureDeviceStore

class ShellyBluScanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A non-zero EXTRA_ERROR_CODE means the broadcast carries a scan failure rather than
        // results.
        val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
        if (errorCode != 0) {
            Log.e(LOG_TAG, "Erreur scan BLE PendingIntent: $errorCode")
            runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, SosForegroundService::class.java)
                        .setAction("fr.quatania.sos.action.RESTART_BLU_MONITOR")
                )
            }.onFailure { error ->
                // A refused start leaves the restart to the restarter's alarm.
                Log.e(LOG_TAG, "Relance surveillance BLE impossible", error)
                SosServiceRestarter.schedule(context, "blu_scan_error")
            }
            return
        }

        // Android 13 added the typed getParcelableArrayListExtra; older releases use the
        // deprecated untyped form. A missing list becomes empty.
        val results = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> intent.getParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                ScanResult::class.java
            )
            else -> @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<ScanResult>(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT
            )
        }.orEmpty()
        Log.d(LOG_TAG, "Reception PendingIntent BLE: ${results.size} resultat(s)")

        results.forEach { result ->
            val serviceData = result.scanRecord
                ?.getServiceData(ShellyBluScanner.BTHOME_SERVICE_UUID)
                ?: return@forEach
            // Reading the device name can throw without the connect permission, so the name from
            // the scan record is the fallback.
            val name = runCatching { result.device.name }
                .getOrNull()
                ?: result.scanRecord?.deviceName
            val advertisement = ShellyBluAdvertisementParser.parse(
                address = result.device.address,
                name = name,
                rssi = result.rssi,
                serviceData = serviceData
            ) ?: return@forEach

            val store = SecureDeviceStore(context)
            val associatedAddress = store.bluButtonAddress
            // The address comparison ignores case. With no associated button, every frame is
            // dropped.
            if (associatedAddress.isNullOrBlank() ||
                !advertisement.address.equals(associatedAddress, ignoreCase = true)
            ) {
                Log.w(LOG_TAG, "Trame BTHome ignoree: adresse non associee ${advertisement.address}")
                return@forEach
            }

            if (advertisement.buttonPress != null) {
                // The raw service data is stored first, so it stays in the store even if delivery
                // to the service below fails.
                store.savePendingBluAdvertisement(
                    address = advertisement.address,
                    name = name,
                    rssi = result.rssi,
                    serviceData = serviceData,
                    detectedAt = advertisement.detectedAt
                )
                // The log line is written only when notifyOnce returns true.
                if (BluButtonLockScreenAlert.notifyOnce(context, advertisement)) {
                    Log.i(
                        LOG_TAG,
                        "Nouvel appui BTHome address=${advertisement.address} press=${advertisement.buttonPress} packetId=${advertisement.packetId}"
                    )
                }
                // The intent carries the raw scan fields and service data, not the parsed
                // advertisement.
                val serviceIntent = Intent(context, SosForegroundService::class.java)
                    .setAction("fr.quatania.sos.action.BLU_ADVERTISEMENT")
                    .putExtra("blu_address", result.device.address)
                    .putExtra("blu_name", name)
                    .putExtra("blu_rssi", result.rssi)
                    .putExtra("blu_service_data", serviceData)
                // Falls back to a foreground start when a plain start is refused
                runCatching {
                    context.startService(serviceIntent)
                }.recoverCatching {
                    ContextCompat.startForegroundService(context, serviceIntent)
                }.onFailure { error ->
                    Log.e(LOG_TAG, "Impossible de transmettre l'advertisement BLE au service", error)
                }
            }
        }
    }

    companion object {
        private const val LOG_TAG = "ShellyBluScanner"
    }
}
