/*
 * Monitors one associated device through a GATT client. It reads the stored address from the
 * repository and relays each client callback two ways: as a repository state update and to the
 * caller's Listener. Calling startMonitoring again replaces any earlier client. stop disconnects
 * the client and clears it.
 */
package fr.quatania.sos.ble.safee

import android.content.Context

class SafeeCaseBleService(
    private val context: Context,
    private val repository: SafeeCaseRepository,
    private val listener: Listener,
) {
    interface Listener {
        fun onConnected()
        fun onReady()
        fun onValue(value: SafeeCaseParsedValue)
        fun onDisconnected(status: Int)
        fun onError(message: String)
    }

    private var gattClient: SafeeCaseGattClient? = null

    fun startMonitoring() {
        val address = repository.deviceAddress
        // A null or blank address stops here with NOT_ASSOCIATED and an error, and no client is
        // created.
        if (address.isNullOrBlank()) {
            repository.connectionState = SafeeCaseConnectionState.NOT_ASSOCIATED
            listener.onError("Aucun Safee Case associe")
            return
        }

        repository.markConnecting()
        // On a repeated start, the earlier client is disconnected before the new one is built.
        gattClient?.disconnect()
        gattClient = SafeeCaseGattClient(
            context = context,
            deviceAddress = address,
            listener = object : SafeeCaseGattClient.Listener {
                override fun onConnected(deviceName: String?, address: String, bondState: Int) {
                    repository.markConnected(deviceName, address, bondState)
                    listener.onConnected()
                }

                override fun onServiceReady() {
                    listener.onReady()
                }

                override fun onParsedValue(value: SafeeCaseParsedValue) {
                    // Each parsed value refreshes lastSeenAt with wall-clock milliseconds before
                    // it is forwarded.
                    repository.lastSeenAt = System.currentTimeMillis()
                    listener.onValue(value)
                }

                override fun onDisconnected(status: Int) {
                    repository.markUnavailable()
                    listener.onDisconnected(status)
                }

                override fun onError(message: String) {
                    repository.connectionState = SafeeCaseConnectionState.ERROR
                    listener.onError(message)
                }
            },
        ).also { it.connect() }
    }

    fun stop() {
        gattClient?.disconnect()
        gattClient = null
    }
}
