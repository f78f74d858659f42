/*
 * Connects to one Bluetooth LE peripheral by address and, once the FF00 service is discovered,
 * subscribes to and reads a fixed set of its characteristics, passing every parsed value to a
 * Listener. Each GATT callback is reposted to a main-looper Handler, so the queue, the in-flight
 * flag and the gatt handle change only on that thread. Discovery fills the queue with notification
 * enables first and reads after them. drainQueue starts one request at a time, and each completion
 * callback calls finishOperation to start the next. A disconnection, whether requested or remote,
 * clears the queue and closes the handle.
 */
package fr.quatania.sos.ble.safee

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

class SafeeCaseGattClient(
  private val context: Context,
  private val deviceAddress: String,
  private val listener: Listener,
) {
  /**
   * Errors raised inside connect reach the listener synchronously on the caller's thread; all
   * other callbacks arrive through the main-looper handler.
   */
  interface Listener {
    fun onConnected(deviceName: String?, address: String, bondState: Int)
    fun onDisconnected(status: Int)
    fun onServiceReady()
    fun onParsedValue(value: SafeeCaseParsedValue)
    fun onError(message: String)
  }

  /**
   * BluetoothGatt refuses a new request while another is pending, so each request is queued and
   * issued alone.
   */
  private sealed class GattOperation {
    data class EnableNotify(val characteristic: BluetoothGattCharacteristic) : GattOperation()
    data class Read(val characteristic: BluetoothGattCharacteristic) : GattOperation()
  }

  private val appContext = context.applicationContext
  private val bluetoothManager: BluetoothManager? by lazy {
    appContext.getSystemService(BluetoothManager::class.java)
  }
  private val handler = Handler(Looper.getMainLooper())
  private val operationQueue = ArrayDeque<GattOperation>()
  private var gatt: BluetoothGatt? = null
  /**
   * Set from the moment a request starts until its completion callback, or until it fails to
   * start; while set, drainQueue issues nothing.
   */
  private var operationInFlight = false

  @SuppressLint("MissingPermission")
  fun connect() {
    // On API 31 and above, without BLUETOOTH_CONNECT this reports an error and returns before the
    // adapter is touched.
    if (!hasConnectPermission()) {
      listener.onError("Permission Bluetooth requise pour connecter le Safee Case")
      return
    }

    val adapter = bluetoothManager?.adapter
    if (adapter == null) {
      listener.onError("Bluetooth indisponible")
      return
    }

    // getRemoteDevice throws on a malformed address; runCatching turns that into null so the error
    // branch reports it.
    val device = runCatching { adapter.getRemoteDevice(deviceAddress) }.getOrNull()
    if (device == null) {
      listener.onError("Adresse Safee invalide")
      return
    }

    // autoConnect is false, so this makes a direct connection attempt; the result arrives in
    // onConnectionStateChange.
    gatt = device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
  }

  @SuppressLint("MissingPermission")
  fun disconnect() {
    // If disconnect throws, runCatching swallows it, so closeGatt still releases the handle.
    runCatching { gatt?.disconnect() }
    closeGatt()
  }

  @SuppressLint("MissingPermission")
  private fun closeGatt() {
    // Emptying the queue and lowering the flag before dropping gatt means any later drainQueue
    // call finds nothing to run.
    operationQueue.clear()
    operationInFlight = false
    runCatching { gatt?.close() }
    gatt = null
  }

  private val callback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      handler.post {
        when (newState) {
          BluetoothProfile.STATE_CONNECTED -> {
            // onConnected is reported even when status is a failure; bondState falls back to 0 if
            // reading it throws.
            listener.onConnected(
              deviceName = deviceName(gatt.device),
              address = gatt.device.address,
              bondState = runCatching { gatt.device.bondState }.getOrDefault(0),
            )
            // Services are discovered only on a successful status; otherwise an error is reported
            // and the link is left as it is.
            if (status == BluetoothGatt.GATT_SUCCESS) {
              runCatching { gatt.discoverServices() }
                .onFailure { listener.onError("Decouverte Safee impossible: ${it.message}") }
            } else {
              listener.onError("Connexion Safee instable ($status)")
            }
          }
          BluetoothProfile.STATE_DISCONNECTED -> {
            // The handle is released before the listener hears of the disconnection.
            closeGatt()
            listener.onDisconnected(status)
          }
        }
      }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
      handler.post {
        if (status != BluetoothGatt.GATT_SUCCESS) {
          listener.onError("Service Safee introuvable ($status)")
          disconnect()
          return@post
        }

        val service = gatt.getService(SafeeCaseUuids.SERVICE_FF00)
        if (service == null) {
          listener.onError("Service FF00 absent sur ce peripherique")
          disconnect()
          return@post
        }

        // Drops leftovers from any earlier discovery, so the queue holds only this round's steps.
        operationQueue.clear()
        // Characteristics missing from the service are dropped by mapNotNull, and those without
        // NOTIFY are dropped by the filter; with FF0F absent, for example, at most two
        // EnableNotify steps are queued.
        val notifyCharacteristics = listOf(
          SafeeCaseUuids.FF01_ALARM_EVENT,
          SafeeCaseUuids.FF03_BATTERY,
          SafeeCaseUuids.FF0F_OPTIONAL_NOTIFY,
        ).mapNotNull { service.getCharacteristic(it) }
          .filter { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
        notifyCharacteristics.forEach { operationQueue.addLast(GattOperation.EnableNotify(it)) }

        // FF03 is in both lists, so the battery gets a subscription and an initial read; all reads
        // run after every subscription step.
        val readCharacteristics = listOf(
          SafeeCaseUuids.FF03_BATTERY,
          SafeeCaseUuids.FF04_ALARM_STATE,
          SafeeCaseUuids.FF05_SILENT_STATE,
          SafeeCaseUuids.FF06_FIRMWARE,
        ).mapNotNull { service.getCharacteristic(it) }
          .filter { it.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0 }
        readCharacteristics.forEach { operationQueue.addLast(GattOperation.Read(it)) }

        // Reported before any queued step has run, so values follow afterwards.
        listener.onServiceReady()
        drainQueue()
      }
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
    ) {
      // On the older callback the value comes from the characteristic, and a null value becomes an
      // empty array.
      @Suppress("DEPRECATION")
      handleCharacteristicValue(characteristic, characteristic.value ?: byteArrayOf())
    }

    override fun onCharacteristicChanged(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray,
    ) {
      // Notifications are not queued requests, so they never call finishOperation.
      handleCharacteristicValue(characteristic, value)
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicRead(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int,
    ) {
      handler.post {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          @Suppress("DEPRECATION")
          listener.onParsedValue(SafeeCaseParser.parse(characteristic.uuid, characteristic.value ?: byteArrayOf()))
        } else {
          // A failed read is still finished below, so the remaining queue continues after a
          // refusal.
          handleGattStatus(gatt, status)
        }
        finishOperation()
      }
    }

    override fun onCharacteristicRead(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray,
      status: Int,
    ) {
      handler.post {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          listener.onParsedValue(SafeeCaseParser.parse(characteristic.uuid, value))
        } else {
          handleGattStatus(gatt, status)
        }
        finishOperation()
      }
    }

    override fun onDescriptorWrite(
      gatt: BluetoothGatt,
      descriptor: BluetoothGattDescriptor,
      status: Int,
    ) {
      // This write completes an EnableNotify step, whatever its status.
      handler.post {
        if (status != BluetoothGatt.GATT_SUCCESS) {
          handleGattStatus(gatt, status)
        }
        finishOperation()
      }
    }
  }

  private fun handleCharacteristicValue(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
    handler.post {
      listener.onParsedValue(SafeeCaseParser.parse(characteristic.uuid, value))
    }
  }

  @SuppressLint("MissingPermission")
  private fun drainQueue() {
    // Returns while a request is pending, after the handle is closed, or once the queue is empty.
    if (operationInFlight) return
    val currentGatt = gatt ?: return
    val operation = operationQueue.removeFirstOrNull() ?: return
    operationInFlight = true

    val started = when (operation) {
      is GattOperation.EnableNotify -> enableNotify(currentGatt, operation.characteristic)
      is GattOperation.Read -> currentGatt.readCharacteristic(operation.characteristic)
    }

    // A request that was not accepted gets no callback, so it is finished here to free the flag
    // and move on to the next step.
    if (!started) {
      finishOperation()
    }
  }

  @SuppressLint("MissingPermission")
  private fun enableNotify(currentGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean {
    // This only enables local delivery; the descriptor write below tells the peripheral to send
    // notifications.
    if (!currentGatt.setCharacteristicNotification(characteristic, true)) {
      return false
    }

    // Without a CCCD descriptor the step counts as not started and is skipped.
    val descriptor = characteristic.getDescriptor(SafeeCaseUuids.CLIENT_CHARACTERISTIC_CONFIG)
      ?: return false

    // From API 33 writeDescriptor returns a status code; before that, it returns whether the write
    // started.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      currentGatt.writeDescriptor(
        descriptor,
        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
      ) == BluetoothGatt.GATT_SUCCESS
    } else {
      @Suppress("DEPRECATION")
      descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
      @Suppress("DEPRECATION")
      currentGatt.writeDescriptor(descriptor)
    }
  }

  private fun finishOperation() {
    operationInFlight = false
    drainQueue()
  }

  @SuppressLint("MissingPermission")
  private fun handleGattStatus(currentGatt: BluetoothGatt, status: Int) {
    // Only when the device has no bond does an authentication or encryption failure start bonding
    // and return early; a bonded or bonding device falls through to the generic error.
    when (status) {
      // Insufficient authentication or encryption: an unbonded case needs pairing first.
      BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> {
        val device = currentGatt.device
        if (device.bondState == BluetoothDevice.BOND_NONE) {
          runCatching { device.createBond() }
          listener.onError("Association Android requise pour le Safee Case")
          return
        }
      }
    }
    listener.onError("Operation Safee refusee ($status)")
  }

  @SuppressLint("MissingPermission")
  private fun deviceName(device: BluetoothDevice): String? =
    if (hasConnectPermission()) runCatching { device.name }.getOrNull() else null

  private fun hasConnectPermission(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      ContextCompat.checkSelfPermission(
        appContext,
        Manifest.permission.BLUETOOTH_CONNECT,
      ) == PackageManager.PERMISSION_GRANTED
}
