package fr.quatania.sos

import androidx.compose.runtime.MutableIntState

/**
 * Each call creates a fresh state starting at section 0.
 */
internal object NewSelectedSectionState : () -> MutableIntState {
    override fun invoke(): MutableIntState = androidx.compose.runtime.mutableIntStateOf(0)
}
