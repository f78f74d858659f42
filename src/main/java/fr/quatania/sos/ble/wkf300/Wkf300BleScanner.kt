/*
 * Runs an Android BLE scan and passes each advertisement that Wkf300EddystoneParser can parse
 * (and, by default, judges a likely WKF300) to onDevice, reporting every failure as text to
 * onError. start checks permission, adapter, enabled state and scanner in that order, and each
 * failing check calls onError and returns false. One callback object is shared by start and stop,
 * so stopScan cancels the same scan that startScan registered. The scanning flag turns repeated
 * start or stop calls into no-ops and is cleared by onScanFailed. The companion builds the
 * Eddystone service filter, optionally preceded by one address filter per saved profile.
 */
package fr.quatania.sos.ble.wkf300

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

class Wkf300BleScanner(
    context: Context,
    private val scanMode: Int = ScanSettings.SCAN_MODE_LOW_LATENCY,
    private val filters: List<ScanFilter> = scanFilters(),
    private val onlyLikelyWkf300: Boolean = true,
    private val onDevice: (Wkf300ScanResult) -> Unit,
    private val onError: (String) -> Unit
) {
    private val appContext = context.applicationContext
    /**
     * Lazy, so the system service is looked up only on first use; it may be null, hence the safe
     * calls below.
     */
    private val bluetoothManager by lazy {
        appContext.getSystemService(BluetoothManager::class.java)
    }

    private var scanning = false

    fun start(): Boolean {
        // An active scan counts as success, so the same callback is never registered twice.
        if (scanning) return true
        if (!hasScanPermission()) {
            onError("Permission Bluetooth requise pour scanner le WKF300")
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

        val settings = ScanSettings.Builder()
            .setScanMode(scanMode)
            .build()
        // startScan can throw, for example a SecurityException. runCatching turns that into
        // onError and false, and scanning is set only if the call returns normally.
        return runCatching {
            scanner.startScan(filters, settings, callback)
            scanning = true
            true
        }.getOrElse { error ->
            onError("Scan WKF300 impossible: ${error.message}")
            false
        }
    }

    fun stop() {
        if (!scanning) return
        // Errors from stopScan are ignored, so the flag is always cleared.
        runCatching {
            bluetoothManager?.adapter?.bluetoothLeScanner?.stopScan(callback)
        }
        scanning = false
    }

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach(::handleResult)
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag lets a later start retry instead of returning early.
            scanning = false
            onError("Scan WKF300 impossible ($errorCode)")
        }
    }

    private fun handleResult(result: ScanResult) {
        // Advertisements the parser rejects are dropped without an error.
        val parsed = Wkf300EddystoneParser.parse(result) ?: return
        if (onlyLikelyWkf300 && !Wkf300EddystoneParser.isLikelyWkf300(parsed)) return
        onDevice(parsed)
    }

    private fun hasScanPermission(): Boolean {
        // Android 12 and later require BLUETOOTH_SCAN, while earlier versions require fine
        // location to receive BLE scan results.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    companion object {
        fun scanFilters(): List<ScanFilter> {
            return listOf(
                ScanFilter.Builder()
                    .setServiceUuid(Wkf300EddystoneParser.EDDYSTONE_PARCEL_UUID)
                    .build()
            )
        }

        /**
         * Android reports a result that matches any filter in the list. Addresses are deduplicated
         * case-insensitively, keeping the first one. checkBluetoothAddress accepts only uppercase
         * hex, so a lowercase address such as "aa:bb:cc:dd:ee:ff" gets no filter.
         */
        fun monitoringScanFilters(profiles: List<Wkf300DeviceProfile>): List<ScanFilter> {
            val addressFilters = profiles
                .map { it.deviceAddress }
                .distinctBy { it.uppercase() }
                .filter { BluetoothAdapter.checkBluetoothAddress(it) }
                .map { address ->
                    ScanFilter.Builder()
                        .setDeviceAddress(address)
                        .build()
                }
            return addressFilters + scanFilters()
        }
    }
}
