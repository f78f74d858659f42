/*
 * Adds one to the shared recenter counter each time it is invoked.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableIntState

class IncrementRecenterAction(
    private val recenter: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        recenter.intValue += 1
    }
}
