/*
 * Selects the home destination by writing the HOME type code and its fixed French label into
 * shared state.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

private class EscortHomeDestinationAction(
    private val destinationTypeDelegate: MutableState<String>,
    private val labelDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        destinationTypeDelegate.value = "HOME"
        labelDelegate.value = "Retour maison"
    }
}
