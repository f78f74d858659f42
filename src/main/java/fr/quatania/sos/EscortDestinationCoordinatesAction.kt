/*
 * Writes a picked coordinate pair into two string-holding Compose states.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

private class EscortDestinationCoordinatesAction(
    private val destinationLatDelegate: MutableState<String>,
    private val destinationLngDelegate: MutableState<String>,
) : (Double, Double) -> Unit {
    override fun invoke(latitude: Double, longitude: Double) {
        // Double.toString does not depend on locale, so 48.85 always becomes "48.85" with a dot.
        destinationLatDelegate.value = latitude.toString()
        destinationLngDelegate.value = longitude.toString()
    }
}
