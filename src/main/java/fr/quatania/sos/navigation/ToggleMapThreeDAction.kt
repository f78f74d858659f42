/*
 * A callback that flips the shared three-D flag between true and false.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableState

class ToggleMapThreeDAction(
    private val threeD: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        threeD.value = !threeD.value
    }
}
