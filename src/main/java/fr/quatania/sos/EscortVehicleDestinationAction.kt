/*
 * Selects the vehicle destination by writing the VEHICLE type code and its fixed French label into
 * shared state.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

private class EscortVehicleDestinationAction(
    private val destinationTypeDelegate: MutableState<String>,
    private val labelDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        destinationTypeDelegate.value = "VEHICLE"
        labelDelegate.value = "Retour vehicule"
    }
}
