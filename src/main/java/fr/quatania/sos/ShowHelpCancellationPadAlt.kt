/*
 * Handler that sets the shared help cancellation pad flag to true, showing it.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class ShowHelpCancellationPadAlt(
    private val showHelpCancellationPad: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showHelpCancellationPad.value = true
    }
}
