package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class ShowSafetyCodePad(private val showSafetyCodePad: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Shows the code pad; this callback never hides it again: closing it is handled elsewhere.
        showSafetyCodePad.value = true
    }
}
