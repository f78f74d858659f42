/*
 * A no-argument callback that sets the shared full-screen flag to true.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableState

class EnterFullScreenAction(
    private val fullScreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        fullScreen.value = true
    }
}
