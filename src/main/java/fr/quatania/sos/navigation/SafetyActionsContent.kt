/*
 * Draws two safety buttons: a danger-styled help alert and a finish button with the given title.
 * Each button's action leaves full-screen mode before running its callback.
 */
package fr.quatania.sos.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class SafetyActionsContent(
    private val fullScreen: MutableState<Boolean>,
    private val onPanic: () -> Unit,
    private val finishTitle: String,
    private val onFinish: () -> Unit,
    private val completionInProgress: Boolean,
) {
    /**
     * Separate modifiers let the caller size and place each button on its own.
     */
    @Composable
    operator fun invoke(helpModifier: Modifier, finishModifier: Modifier, compact: Boolean) {
        // Remembered on fullScreen and onPanic, so the same action instance is kept across
        // recompositions until either of them changes.
        val onHelp = remember(fullScreen, onPanic) { PanicAction(onPanic, fullScreen) }
        SafetyAction(
            "BESOIN D’AIDE",
            "Alerte immédiate",
            Icons.Default.Warning,
            redColor(),
            danger = true,
            onHelp,
            helpModifier,
            horizontal = compact,
        )
        val onFinishAction = remember(fullScreen, onFinish) { FinishAction(onFinish, fullScreen) }
        // Disabled while completionInProgress is true. compact switches both buttons to a
        // horizontal layout.
        SafetyAction(
            finishTitle,
            "Code de sécurité",
            Icons.Default.Lock,
            softColor(),
            danger = false,
            onFinishAction,
            finishModifier,
            enabled = !completionInProgress,
            horizontal = compact,
        )
    }
}
