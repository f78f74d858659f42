/*
 * A callback that clears the shared full-screen flag, with the same effect as
 * ExitFullScreenAction.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableState

class ExitFullScreenOnDismissAction(
    private val fullScreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        fullScreen.value = false
    }
}
