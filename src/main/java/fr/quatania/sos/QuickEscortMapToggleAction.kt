/*
 * Flips the shared map-expanded flag on each call, opening or closing the map.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class QuickEscortMapToggleAction(
    private val destinationMapExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        destinationMapExpanded.value = !destinationMapExpanded.value
    }
}
