package fr.quatania.sos.navigation

import android.view.View
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight

/** The escort map in its full-screen dialog: the top line shows the instruction, the large line the turn. */
@Composable
internal fun FullScreenEscortMap(
    view: View,
    fullScreen: MutableState<Boolean>,
    fontScale: Float,
    completionInProgress: Boolean,
    isVigilance: Boolean,
    position: NavPoint?,
    destination: NavPoint?,
    progress: NavProgress?,
    gpsAvailable: Boolean,
    visible: Boolean,
    instruction: String,
    turnText: String,
    turnIcon: ImageVector,
    status: String?,
    distance: String,
    eta: String,
    safetyMarginMinutes: Int,
    threeD: MutableState<Boolean>,
    data: MutableState<EscortNavigationData?>,
    recenterToken: MutableIntState,
    onPanic: () -> Unit,
    onFinish: () -> Unit,
) = EscortNavigationScreenContent(
    view, fullScreen, fontScale, completionInProgress, isVigilance, position, destination, progress, gpsAvailable,
    visible, instruction, turnText, turnIcon, status, distance, eta, safetyMarginMinutes, threeD, data, recenterToken,
    onPanic, onFinish,
)()

/** The 3D control names the view a tap switches to. */
@Composable
internal fun ThreeDIcon(threeD: Boolean) = Text(if (threeD) "2D" else "3D", color = softColor(), fontWeight = FontWeight.Bold)

@Composable
internal fun ExpandIcon(expanded: Boolean) =
    Icon(if (expanded) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, null, tint = softColor())

@Composable
internal fun RecenterIcon() = Icon(Icons.Default.MyLocation, null, tint = softColor())
