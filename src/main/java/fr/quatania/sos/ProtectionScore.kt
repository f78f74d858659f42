package fr.quatania.sos

/**
 * total is a sum of the parts, or a rescaled sum when no Bluetooth device is associated.
 */
data class ProtectionScore(
    val total: Int,
    val batteryPoints: Int,
    val gpsPoints: Int,
    val networkPoints: Int,
    val centerPoints: Int,
    val bluetoothPoints: Int,
)
