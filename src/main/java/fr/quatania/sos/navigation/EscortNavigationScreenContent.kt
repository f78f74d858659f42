/*
 * Draws the escort navigation screen in a dialog, sized to the activity's usable area. invoke
 * measures the activity root view minus system-bar and cutout insets, and uses the configuration
 * size before layout. It hands the dialog window to ApplyDialogWindowLayout and sends back presses
 * to an ExitFullScreenAction built on fullScreen. Every value and shared MutableState is then
 * passed unchanged to EscortNavigationBoxContent, which draws the content.
 */
package fr.quatania.sos.navigation

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Contenu plein écran de la navigation, dimensionné sur la vue racine de l'activité
 * sans les barres système ni l'encoche.
 */
class EscortNavigationScreenContent(
    private val activityView: View,
    private val fullScreen: MutableState<Boolean>,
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
    private val data: MutableState<EscortNavigationData?>,
    private val recenter: MutableIntState,
    private val onPanic: () -> Unit,
    private val onFinish: () -> Unit
) {
    /** Rend l'écran plein format et applique l'effet sur la fenêtre du dialogue. */
    @Composable
    operator fun invoke() {
        // Null when the composing view's parent is not a DialogWindowProvider, for example outside
        // a Compose Dialog.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        // Measured from the activity's root view rather than LocalView, so the size follows the
        // activity window and not the hosting dialog.
        val view = activityView.rootView
        val configuration = LocalConfiguration.current
        val density = LocalDensity.current
        // Null before the view is attached or insets are dispatched; each missing inset then
        // counts as 0 px.
        val insets: Insets? = ViewCompat.getRootWindowInsets(activityView)
            ?.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout()
            )
        // A width of 0 means not laid out yet, so the configuration width is used. Otherwise, 1080
        // px minus a 126 px right cutout gives 954 px, about 363 dp at density 2.625;
        // coerceAtLeast keeps 1 px if insets exceed the width.
        val width = if (view.width <= 0) configuration.screenWidthDp.dp else with(density) {
            (view.width - (insets?.left ?: 0) - (insets?.right ?: 0))
                .coerceAtLeast(1)
                .toDp()
        }
        // Same rule vertically: 2400 px minus 84 px top and 63 px bottom bars gives 2253 px.
        val height = if (view.height <= 0) configuration.screenHeightDp.dp else with(density) {
            (view.height - (insets?.top ?: 0) - (insets?.bottom ?: 0))
                .coerceAtLeast(1)
                .toDp()
        }

        // Runs after every successful composition, so the window setup is reapplied on each
        // recomposition; the window may be null.
        SideEffect(ApplyDialogWindowLayout(dialogWindow))

        // Keyed on the state holder itself, so a new action is built only when a different
        // MutableState is passed.
        val closeGuard = remember(fullScreen) {
            ExitFullScreenAction(fullScreen)
        }
        BackHandler(onBack = closeGuard)

        // The padding comes after the background, so the 10 dp margin is also painted in the night
        // colour.
        BoxWithConstraints(
            modifier = Modifier
                .width(width)
                .height(height)
                .background(nightColor())
                .padding(10.dp)
        ) {
            // The child gets the same MutableState objects, so its changes to 3D mode, full
            // screen, data or recenter reach their owner.
            with(EscortNavigationBoxContent(
                scale = scale,
                completionInProgress = completionInProgress,
                vigilance = vigilance,
                position = position,
                destination = destination,
                progress = progress,
                gpsAvailable = gpsAvailable,
                visible = visible,
                instruction = instruction,
                turnText = turnText,
                turnIcon = turnIcon,
                status = status,
                distance = distance,
                remaining = remaining,
                safetyMarginMinutes = safetyMarginMinutes,
                threeD = threeD,
                fullScreen = fullScreen,
                escortData = data,
                recenter = recenter,
                onPanic = onPanic,
                onFinish = onFinish
            )) { invoke() }
        }
    }
}
