/*
 * A callback that sets the shared full-screen flag to false when invoked.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableState

class ExitMapFullScreenAction(
    private val fullScreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        fullScreen.value = false
    }
}
