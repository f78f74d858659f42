/*
 * Switches the destination to the custom kind by writing the CUSTOM type code and a fixed default
 * label into shared state.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

private class EscortCustomDestinationAction(
    private val destinationTypeDelegate: MutableState<String>,
    private val labelDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        destinationTypeDelegate.value = "CUSTOM"
        labelDelegate.value = "Destination personnalisee"
    }
}
