/*
 * Handler that raises the shared flag which shows the help cancellation pad.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class ShowHelpCancellationPad(
    private val showHelpCancellationPad: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showHelpCancellationPad.value = true
    }
}
