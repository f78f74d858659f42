/*
 * Callback that stores each reported SOS hold progress value into shared Compose state.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class UpdateSosHoldProgress(
    private val sosHoldProgress: MutableState<Float>
) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        sosHoldProgress.value = progress
    }
}
