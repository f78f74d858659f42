/*
 * Clears the full-screen flag, then runs the panic callback, in that order.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableState

class PanicAction(
    private val onPanic: () -> Unit,
    private val fullScreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        fullScreen.value = false
        onPanic()
    }
}
