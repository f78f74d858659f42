/*
 * Sets the confirmation flag to true; this callback never sets it back to false.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class ShowDissociationConfirm(private val confirmDissociation: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmDissociation.value = true
    }
}
