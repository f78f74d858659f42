/*
 * A no-argument callback that sets the shared full-screen flag to false.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableState

class ExitFullScreenAction(
    private val fullScreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        fullScreen.value = false
    }
}
