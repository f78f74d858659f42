/*
 * Grades battery, GPS, network, center and Bluetooth readings into points per component, then
 * combines them into one total returned with the breakdown.
 */
package fr.quatania.sos

import kotlin.math.roundToInt

data class ProtectionScore(
    val total: Int,
    val batteryPoints: Int,
    val gpsPoints: Int,
    val networkPoints: Int,
    val centerPoints: Int,
    val bluetoothPoints: Int,
)

fun calculateProtectionScore(
    batteryLevel: Int?,
    gpsAvailable: Boolean,
    gpsAccuracyMeters: Float?,
    networkConnected: Boolean,
    centerConnected: Boolean,
    bluetoothAssociated: Boolean,
    bluetoothDetected: Boolean,
): ProtectionScore {
    val battery = batteryLevel?.coerceIn(0, 100)
    val batteryPoints = when {
        battery == null -> 0
        battery >= 60 -> 15
        // From 20 to 59 the points rise linearly from 7 toward 15, so 40 gives 11; below 20 they
        // scale toward 7, so 10 gives 4.
        battery >= 20 -> (7 + (battery - 20) * 8f / 40f).roundToInt()
        else -> (battery * 7f / 20f).roundToInt()
    }

    val gpsPoints = when {
        !gpsAvailable -> 0
        // GPS available without an accuracy reading gets a middle 15 points.
        gpsAccuracyMeters == null -> 15
        gpsAccuracyMeters <= 20f -> 25
        gpsAccuracyMeters <= 50f -> 22
        gpsAccuracyMeters <= 100f -> 17
        gpsAccuracyMeters <= 250f -> 10
        else -> 5
    }

    val networkPoints = if (networkConnected) 20 else 0
    val centerPoints = if (centerConnected) 25 else 0
    val bluetoothPoints = when {
        // Detection earns 15 and association alone 7, so the associated branch reaches 100 only
        // when the device is detected.
        bluetoothDetected -> 15
        bluetoothAssociated -> 7
        else -> 0
    }
    /**
     * Mandatory points top out at 15+25+20+25 = 85; with no associated device, 70 becomes
     * round(70*100/85) = 82.
     */
    val mandatoryScore = batteryPoints + gpsPoints + networkPoints + centerPoints

    // Without an associated Bluetooth device, the 85 mandatory points are scaled up to 100.
    val total = if (bluetoothAssociated) {
        mandatoryScore + bluetoothPoints
    } else {
        (mandatoryScore * 100f / 85f).roundToInt()
    }

    return ProtectionScore(
        total = total,
        batteryPoints = batteryPoints,
        gpsPoints = gpsPoints,
        networkPoints = networkPoints,
        centerPoints = centerPoints,
        bluetoothPoints = bluetoothPoints,
    )
}
