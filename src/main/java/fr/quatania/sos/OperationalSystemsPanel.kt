/*
 * Composable row content that renders five status items in a fixed order: network, GPS, Bluetooth,
 * battery and center link. Each item gets a short value text, with "--" when unknown or down, and
 * an isGood flag. The panel holds no state and only reads the values given to its constructor, so
 * a new instance is needed for new readings.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable

internal class OperationalSystemsPanel(
    private val networkConnected: Boolean,
    private val accuracy: Float?,
    private val gpsAvailable: Boolean,
    private val bluButtonDetected: Boolean,
    private val bluButtonAddress: String?,
    private val battery: Int?,
    private val centerConnected: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        scope.OperationalStatusItem(
            icon = Icons.Default.Wifi,
            label = "Réseau",
            value = if (networkConnected) "OK" else "--",
            isGood = networkConnected
        )

        scope.OperationalStatusItem(
            icon = Icons.Default.LocationOn,
            label = "GPS",
            value = accuracy?.let { "${it.toInt()} m" } ?: "--",
            isGood = gpsAvailable && accuracy != null
        )

        scope.OperationalStatusItem(
            icon = Icons.Default.Bluetooth,
            label = "BT",
            value = when {
                // Detection wins over a known address, and an address alone shows "Lié" but is not
                // good.
                bluButtonDetected -> "OK"
                bluButtonAddress != null -> "Lié"
                else -> "--"
            },
            isGood = bluButtonDetected
        )

        scope.OperationalStatusItem(
            icon = Icons.Default.CheckCircle,
            label = "Batt.",
            value = battery?.let { "$it%" } ?: "--",
            isGood = battery != null && battery >= 20
        )

        scope.OperationalStatusItem(
            icon = Icons.Default.Shield,
            label = "Centre",
            value = if (centerConnected) "OK" else "--",
            isGood = centerConnected
        )
    }
}
