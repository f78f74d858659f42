/*
 * Creates a fresh integer state starting at 0 each time it is invoked.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object NewSelectedSectionState : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
