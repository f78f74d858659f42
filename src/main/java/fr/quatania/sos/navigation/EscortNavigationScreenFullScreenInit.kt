package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Indique que la navigation n'est pas en plein écran par défaut. */
private object EscortNavigationScreenFullScreenInit : () -> MutableState<Boolean> {
    /**
     * Each call builds a fresh state, so callers do not share it.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
