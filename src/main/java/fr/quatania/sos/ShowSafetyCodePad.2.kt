package fr.quatania.sos

import androidx.compose.runtime.MutableState

private class ShowSafetyCodePad(
    private val showSafetyCodePad: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only opens the pad; closing it is handled elsewhere.
        showSafetyCodePad.value = true
    }
}
