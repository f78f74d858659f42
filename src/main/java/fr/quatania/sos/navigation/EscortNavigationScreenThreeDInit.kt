package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Démarre la carte en relief par défaut. */
private object EscortNavigationScreenThreeDInit : () -> MutableState<Boolean> {
    /**
     * A fresh state per call; relief view starts enabled.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
