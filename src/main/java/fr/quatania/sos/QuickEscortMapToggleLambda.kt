package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class QuickEscortMapToggleLambda(
    private val destinationMapExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        destinationMapExpanded.value = !destinationMapExpanded.value
    }
}
