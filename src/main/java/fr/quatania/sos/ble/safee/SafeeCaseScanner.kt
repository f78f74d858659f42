/*
 * Runs an unfiltered low-latency BLE scan and reports each advertisement that looks like a Safee
 * Case through onDevice, while failures and unmet preconditions go to onError as a message. start
 * checks scan permission, adapter, enabled state and LE scanner in that order, reports the first
 * one missing and returns false. The scanning flag lets repeated start or stop calls return
 * without touching the system scanner, and it is cleared when the system reports a scan failure.
 * Each result gets a name, is tested with matchesSafeeAdvertisement, then is wrapped with RSSI,
 * bond state and a timestamp.
 */
package fr.quatania.sos.ble.safee

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Scanner BLE dedie au Safee Case.
 */
class SafeeCaseScanner(
    private val context: Context,
    private val onDevice: (SafeeCaseScanResult) -> Unit,
    private val onError: (String) -> Unit
) {
    private val appContext = context.applicationContext
    private val bluetoothManager by lazy {
        appContext.getSystemService(BluetoothManager::class.java)
    }
    /**
     * True from a successful startScan until stop or onScanFailed.
     */
    private var scanning = false

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { handleResult(it) }
        }

        // Clearing the flag lets a later start issue a new scan instead of returning true at once.
        override fun onScanFailed(errorCode: Int) {
            scanning = false
            onError("Scan Safee impossible ($errorCode)")
        }
    }

    fun start(): Boolean {
        // Counts an ongoing scan as success, so startScan is never called twice with the same
        // callback.
        if (scanning) return true
        if (!hasScanPermission()) {
            onError("Permission Bluetooth requise pour scanner le Safee Case")
            return false
        }
        val adapter = bluetoothManager?.adapter ?: run {
            onError("Bluetooth indisponible")
            return false
        }
        if (!adapter.isEnabled) {
            onError("Bluetooth desactive")
            return false
        }
        val scanner = adapter.bluetoothLeScanner ?: run {
            onError("Scanner BLE indisponible")
            return false
        }
        // Any exception thrown by startScan is reported with its message and makes start return
        // false; scanning is set only after startScan returns.
        return runCatching {
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            // Scan large (pas de filtre) : on filtre ensuite dans
            // matchesSafeeAdvertisement.
            scanner.startScan(null, settings, callback)
            scanning = true
        }.onFailure {
            onError("Scan Safee impossible: ${it.message}")
        }.isSuccess
    }

    fun stop() {
        if (!scanning) return
        // Exceptions from stopScan are dropped and the flag is cleared either way, so a later
        // start always tries a fresh scan.
        runCatching {
            bluetoothManager?.adapter?.bluetoothLeScanner?.stopScan(callback)
        }
        scanning = false
    }

    private fun handleResult(result: ScanResult) {
        val scanRecord = result.scanRecord
        // Prefers the advertised name from the scan record, then the device name; blank names
        // count as absent.
        val name = scanRecord?.deviceName?.takeIf { it.isNotBlank() }
            ?: deviceName(result)?.takeIf { it.isNotBlank() }
        // False when the scan record is missing or does not list SERVICE_FF00.
        val serviceMatched = scanRecord?.serviceUuids
            ?.any { it.uuid == SafeeCaseUuids.SERVICE_FF00 } == true
        if (!matchesSafeeAdvertisement(name, serviceMatched)) return
        // A device matched only by service UUID and with no name gets this default label.
        val detectedName = name ?: "Safee Case"
        val item = SafeeCaseScanResult(
            deviceName = detectedName,
            deviceAddress = result.device.address,
            rssi = result.rssi,
            serviceUuidMatched = serviceMatched,
            bondState = if (hasConnectPermission()) {
                // Falls back to 0 when the bond state cannot be read, as on Android 12+ without
                // BLUETOOTH_CONNECT.
                runCatching { result.device.bondState }.getOrDefault(0)
            } else {
                0
            },
            detectedAt = System.currentTimeMillis()
        )
        onDevice(item)
    }

    private fun deviceName(result: ScanResult): String? = when {
        // Before Android 12 the name can be read without BLUETOOTH_CONNECT; runCatching still
        // turns any exception into null.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> runCatching { result.device.name }.getOrNull()
        hasConnectPermission() -> runCatching { result.device.name }.getOrNull()
        else -> null
    }

    /**
     * Android 12+ requires BLUETOOTH_SCAN; older versions require fine location to get scan
     * results.
     */
    private fun hasScanPermission(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) ==
            PackageManager.PERMISSION_GRANTED
    } else {
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Always true before Android 12, where no connect permission exists.
     */
    private fun hasConnectPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) ==
        PackageManager.PERMISSION_GRANTED

    companion object {
        /**
         * Two filters, so a device matching either one passes: the service UUID, or the exact
         * advertised name "Safee case".
         */
        fun scanFilters(): List<ScanFilter> = listOf(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(SafeeCaseUuids.SERVICE_FF00))
                .build(),
            ScanFilter.Builder().setDeviceName("Safee case").build()
        )

        /**
         * Example: name "my safee-case" uppercases to "MY SAFEE-CASE" and matches; a null name
         * without the service UUID does not. Locale.US keeps the uppercasing independent of the
         * device language.
         */
        fun matchesSafeeAdvertisement(name: String?, serviceUuidMatched: Boolean): Boolean =
            serviceUuidMatched ||
                name?.uppercase(Locale.US)?.contains("SAFEE") == true
    }
}
