/*
 * A callback that adds one to a shared counter, so its value changes on each call.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableIntState

class IncrementMapRecenterAction(
    private val recenter: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        recenter.intValue += 1
    }
}
