package fr.quatania.sos

import androidx.compose.runtime.MutableState

private class ShowDissociationConfirm(private val confirmDissociation: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only raises the confirmation; dissociation itself waits for ConfirmDissociation.
        confirmDissociation.value = true
    }
}
