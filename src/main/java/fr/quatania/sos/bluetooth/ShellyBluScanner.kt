/*
 * Runs an Android Bluetooth LE scan and turns each result that carries service data under
 * BTHOME_SERVICE_UUID into a ShellyBluAdvertisement, using ShellyBluAdvertisementParser, then
 * hands it to onAdvertisement. start checks permissions, location, the adapter and the LE scanner
 * in that order before it starts the scan, and stop ends it. The scanning flag is shared by start,
 * stop, isScanning and the callback's onScanFailed. Every result is logged at debug level before
 * parsing, with its service UUIDs, manufacturer data and service data in hex. Problems reach the
 * caller only as French messages through onError.
 */
package fr.quatania.sos.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import android.util.SparseArray
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.UUID

class ShellyBluScanner(
    private val context: Context,
    private val onAdvertisement: (ShellyBluAdvertisement) -> Unit,
    private val onError: (String) -> Unit,
    private val scanFilters: List<ScanFilter> = emptyList(),
    private val scanMode: Int = ScanSettings.SCAN_MODE_LOW_LATENCY
) {
    /**
     * Looked up on first use in start or stop; the !! throws if the system has no
     * BluetoothManager.
     */
    private val bluetoothManager: BluetoothManager by lazy {
        context.getSystemService(BluetoothManager::class.java)!!
    }

    /**
     * Lets start return early on a second call and lets stop do nothing when no scan is running.
     */
    private var scanning = false

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            process(result)
        }

        // Each batched result goes through the same path as a single result, in list order.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach(::process)
        }

        // Clearing the flag here means the next start tries again instead of returning true.
        override fun onScanFailed(errorCode: Int) {
            scanning = false
            onError("Scan Bluetooth indisponible (code $errorCode)")
        }
    }

    /**
     * Returns true if a scan is already running or starts now. Otherwise the first failing check
     * sends one message to onError and returns false.
     */
    fun start(): Boolean {
        if (scanning) return true
        if (!hasBluetoothPermissions()) {
            onError("Permissions Bluetooth Scan et Connexion requises")
            return false
        }
        if (!isLocationEnabled()) {
            onError("Activez la localisation du telephone pour le scan Bluetooth")
            return false
        }

        val adapter = bluetoothManager.adapter
        if (adapter == null || !adapter.isEnabled) {
            onError("Activez le Bluetooth du telephone")
            return false
        }
        // Can be null even when the adapter reports enabled, so it gets its own check.
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            onError("Scanner Bluetooth indisponible")
            return false
        }

        // scanning is set only after startScan returns, so an exception leaves it false.
        return try {
            val settings = ScanSettings.Builder()
                .setScanMode(scanMode)
                .setReportDelay(0L)
                .build()
            scanner.startScan(scanFilters, settings, callback)
            scanning = true
            Log.i(
                LOG_TAG,
                if (scanFilters.isEmpty()) {
                    "Scan BLE demarre sans filtre. Appuyez plusieurs fois sur le Shelly BLU Button1."
                } else {
                    "Surveillance BLE filtree demarree pour fonctionner ecran verrouille."
                }
            )
            true
        } catch (error: SecurityException) {
            onError("Permission Bluetooth refusee")
            false
        } catch (error: IllegalStateException) {
            onError(error.message ?: "Bluetooth indisponible")
            false
        }
    }

    fun stop() {
        // Returns early when no scan is running or when the permissions are missing.
        if (!scanning || !hasBluetoothPermissions()) return
        // Any exception from stopScan is swallowed, so the flag is still cleared and the stop is
        // logged.
        runCatching {
            bluetoothManager.adapter?.bluetoothLeScanner?.stopScan(callback)
        }
        scanning = false
        Log.i(LOG_TAG, "Scan BLE arrete")
    }

    val isScanning: Boolean
        get() = scanning

    /**
     * Results are dropped silently after logging if they have no scan record, no service data for
     * BTHOME_SERVICE_UUID, or the parser returns null.
     */
    private fun process(result: ScanResult) {
        logScanResult(result)
        val record = result.scanRecord ?: return
        val payload = record.getServiceData(BTHOME_SERVICE_UUID) ?: return
        val advertisement = ShellyBluAdvertisementParser.parse(
            address = result.device.address,
            name = runCatching { result.device.name }.getOrNull() ?: record.deviceName,
            rssi = result.rssi,
            serviceData = payload
        ) ?: return
        onAdvertisement(advertisement)
    }

    private fun logScanResult(result: ScanResult) {
        val record = result.scanRecord
        val name = runCatching { result.device.name }.getOrNull() ?: record?.deviceName ?: "<sans nom>"
        // Read through runCatching so that a failed read logs a placeholder and does not abort the
        // log.
        val address = runCatching { result.device.address }.getOrDefault("<indisponible>")
        val serviceUuids = formatServiceUuids(record)
        val manufacturerData = formatManufacturerData(record)
        val serviceData = formatServiceData(record)

        Log.d(
            LOG_TAG,
            "ScanResult device.name=$name address=$address rssi=${result.rssi} " +
                "serviceUuids=$serviceUuids manufacturerData=$manufacturerData serviceData=$serviceData"
        )
    }

    private fun formatServiceUuids(record: ScanRecord?): String =
        record?.serviceUuids.orEmpty().joinToString(prefix = "[", postfix = "]") { it.toString() }

    private fun formatManufacturerData(record: ScanRecord?): String {
        val data: SparseArray<ByteArray>? = record?.manufacturerSpecificData
        if (data == null) return "{}"
        val entries = buildList {
            for (index in 0 until data.size()) {
                // Keys are written in hex without padding: manufacturer ID 2957 becomes "0xB8D",
                // for example {0xB8D=0102}.
                val manufacturerId = data.keyAt(index).toString(16).uppercase(Locale.US)
                val payload = data.valueAt(index)
                add("0x$manufacturerId=${payload.toHex()}")
            }
        }
        return entries.joinToString(prefix = "{", postfix = "}")
    }

    private fun formatServiceData(record: ScanRecord?): String {
        // Each entry is written as uuid=HEX. A null record or a null map gives "{}".
        val data = record?.serviceData ?: return "{}"
        return data.entries.joinToString(prefix = "{", postfix = "}") { entry ->
            "${entry.key}=${entry.value.toHex()}"
        }
    }

    /**
     * Masking with 0xff makes negative bytes print as two digits: -1 becomes 255, then "FF". A
     * byte of 5 becomes "5" and is padded to "05".
     */
    private fun ByteArray.toHex(): String = joinToString("") { byte ->
        byte.toInt().and(0xff).toString(16).padStart(2, '0').uppercase(Locale.US)
    }

    /**
     * On Android 12 and later both scan and connect must be granted. Earlier versions need fine
     * location only.
     */
    private fun hasBluetoothPermissions(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                .all {
                    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
                }
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }

    private fun isLocationEnabled(): Boolean {
        // The !! throws if there is no LocationManager. Before Android 9, either the GPS or the
        // network provider being on counts as enabled.
        val locationManager = context.getSystemService(LocationManager::class.java)!!
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    companion object {
        private const val LOG_TAG = "ShellyBluScanner"

        /**
         * The key that process reads service data from and that bthomeScanFilters filters on.
         */
        val BTHOME_SERVICE_UUID: ParcelUuid =
            ParcelUuid(UUID.fromString("0000fcd2-0000-1000-8000-00805f9b34fb"))

        /**
         * With a valid address, the list holds an address filter and then the UUID filter. A null
         * or malformed address is left out silently, leaving only the UUID filter.
         */
        fun bthomeScanFilters(deviceAddress: String? = null): List<ScanFilter> = buildList {
            deviceAddress
                ?.takeIf(BluetoothAdapter::checkBluetoothAddress)
                ?.let { address ->
                    add(ScanFilter.Builder().setDeviceAddress(address).build())
                }
            add(ScanFilter.Builder().setServiceUuid(BTHOME_SERVICE_UUID).build())
        }
    }
}
