/*
 * Inverts the shared three-D flag each time it is invoked.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableState

class ToggleThreeDAction(
    private val threeD: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        threeD.value = !threeD.value
    }
}
