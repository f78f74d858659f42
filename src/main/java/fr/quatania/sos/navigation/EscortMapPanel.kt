/*
 * Renders the escort navigation map card in its expanded, full-screen form from a fixed snapshot
 * of route values plus shared state holders. During composition, invoke reads the current data, 3D
 * flag and recenter counter, so changing any of these holders recomposes the card. The 3D toggle,
 * recenter and exit actions receive the same holders, so user taps write back into the state the
 * panel reads.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Only the four state holders can change after construction; new text, position or progress needs
 * a new panel instance.
 */
internal class EscortMapPanel(
    private val position: NavPoint?,
    private val vigilance: Boolean,
    private val destination: NavPoint?,
    private val progress: NavProgress?,
    private val gpsAvailable: Boolean,
    private val visible: Boolean,
    private val instruction: String,
    private val turnText: String,
    private val turnIcon: ImageVector,
    private val status: String?,
    private val distance: String,
    private val remaining: String,
    private val safetyMarginMinutes: Int,
    private val threeD: MutableState<Boolean>,
    private val fullScreen: MutableState<Boolean>,
    private val data: MutableState<EscortNavigationData?>,
    private val recenter: MutableIntState
) {
    /**
     * These readers run inside invoke, so Compose records each read and recomposes the card when
     * the value changes.
     */
    private fun readData(): EscortNavigationData? = data.value

    private fun readThreeD(): Boolean = threeD.value

    private fun readRecenter(): Int = recenter.intValue

    /**
     * A safety margin of 15 shows as "15 min". The recenter action is remembered without a key, so
     * it keeps the first holder it was given.
     */
    @Composable
    operator fun invoke(panelModifier: Modifier) {
        // In vigilance mode there is no destination and the timing fields show "Actif".
        NavigationMapCard(
            modifier = panelModifier,
            data = readData(),
            position = position,
            destination = if (vigilance) null else destination,
            progress = progress,
            gpsAvailable = gpsAvailable,
            visible = visible,
            threeD = readThreeD(),
            recenterToken = readRecenter(),
            instruction = instruction,
            turnText = turnText,
            turnIcon = turnIcon,
            status = status,
            distance = distance,
            eta = if (vigilance) "Actif" else remaining,
            margin = if (vigilance) "Actif" else "$safetyMarginMinutes min",
            onThreeD = remember(threeD) { ToggleMapThreeDAction(threeD) },
            onRecenter = remember { IncrementMapRecenterAction(recenter) },
            onExpand = remember(fullScreen) { ExitMapFullScreenAction(fullScreen) },
            expanded = true
        )
    }
}
