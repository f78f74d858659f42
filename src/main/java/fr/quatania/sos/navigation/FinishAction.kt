/*
 * Leaves full-screen mode first, then runs the finish callback.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableState

class FinishAction(
    private val onFinish: () -> Unit,
    private val fullScreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        fullScreen.value = false
        onFinish()
    }
}
