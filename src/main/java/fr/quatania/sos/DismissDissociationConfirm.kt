/*
 * Dismiss callback that sets the confirmation flag to false and runs no dissociation action.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class DismissDissociationConfirm(private val confirmDissociation: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmDissociation.value = false
    }
}
