/*
 * Lays out the escort navigation screen from the size of its surrounding BoxWithConstraints,
 * placing a map panel and a pair of safety actions either side by side or stacked. The instance
 * holds every display value, shared state and callback. Invoking it reads maxWidth and maxHeight
 * to pick the arrangement. Two local composable helpers build the map panel and the actions, so
 * both branches pass the same data and differ only in modifiers. The mutable states go unchanged
 * to EscortMapPanel, and onPanic and onFinish go only to SafetyActionsContent.
 */
package fr.quatania.sos.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Plain values are read-only vals captured at construction, so showing new values takes a new
 * instance; the MutableState and MutableIntState fields are shared with the map and actions.
 */
@Suppress("LongParameterList")
internal class EscortNavigationBoxContent(
    private val scale: Float,
    private val completionInProgress: Boolean,
    private val vigilance: Boolean,
    private val position: NavPoint?,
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
    private val escortData: MutableState<EscortNavigationData?>,
    private val recenter: MutableIntState,
    private val onPanic: () -> Unit,
    private val onFinish: () -> Unit,
) {
    @Composable
    @Suppress("LongMethod")
    operator fun BoxWithConstraintsScope.invoke() {
        // Wide landscape screens show the actions in a side column next to the map
        val isWide = maxWidth >= 600.dp && maxWidth > maxHeight
        // Compact actions apply only in the stacked branch: 480dp wide at scale 1.0 gives true,
        // while the same width at scale 1.3 gives false.
        val compact = maxWidth >= 420.dp && scale <= 1.15f
        @Composable
        fun mapPanel(modifier: Modifier) = EscortMapPanel(
            position,
            vigilance,
            destination,
            progress,
            gpsAvailable,
            visible,
            instruction,
            turnText,
            turnIcon,
            status,
            distance,
            remaining,
            safetyMarginMinutes,
            threeD,
            fullScreen,
            escortData,
            recenter,
        )(modifier)
        // Conditions are checked in order, so a completion in progress shows "VALIDATION…" even
        // while vigilance is on.
        val actionLabel = when {
            completionInProgress -> "VALIDATION…"
            vigilance -> "JE SUIS EN SÉCURITÉ"
            else -> "TERMINER L’ESCORTE"
        }
        @Composable
        fun actions(first: Modifier, second: Modifier, compactActions: Boolean) =
            SafetyActionsContent(
                fullScreen,
                onPanic,
                actionLabel,
                onFinish,
                completionInProgress,
            )(
                first,
                second,
                compactActions,
            )
        if (isWide) {
            // Side column is 27% of the width, clamped to 170–240dp: 800dp gives 216dp, 1000dp
            // gives 240dp and 600dp gives 170dp.
            val sideWidth = (maxWidth * 0.27f).coerceIn(170.dp, 240.dp)
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight is resolved after the fixed-width column and 10dp spacing, so the map
                // takes whatever width is left.
                mapPanel(Modifier.weight(1f).fillMaxHeight())
                Column(
                    Modifier.width(sideWidth).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Equal weights split the side column's height evenly between the two actions;
                    // compact mode is never used here.
                    actions(
                        Modifier.fillMaxWidth().weight(1f),
                        Modifier.fillMaxWidth().weight(1f),
                        compactActions = false,
                    )
                }
            }
        } else {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Weight is resolved after the action row is measured, so the map fills the height
                // above it.
                mapPanel(Modifier.fillMaxWidth().weight(1f))
                // IntrinsicSize.Min bounds the row to its children's minimum intrinsic height, so
                // both fillMaxHeight actions match the taller one instead of filling the column.
                Row(
                    Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    actions(
                        Modifier.weight(1f).fillMaxHeight(),
                        Modifier.weight(1f).fillMaxHeight(),
                        compactActions = compact,
                    )
                }
            }
        }
    }
}
