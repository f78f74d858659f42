/*
 * Clears the shared confirmation flag to false first, then runs the supplied dissociation action.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class ConfirmDissociation(
    private val onDissociate: () -> Unit,
    private val confirmDissociation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDissociation.value = false
        onDissociate()
    }
}
