/*
 * Matches the system status and navigation bars to a light or non-light appearance, setting icon
 * contrast through the insets controller and background colours on the window.
 */
package fr.quatania.sos

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat

/** Action système appliquant l'apparence des barres Android. */
private class WindowAppearanceAction(
    private val activity: MainActivity,
    private val light: Boolean,
) : () -> Unit {
    override fun invoke() {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // A light bar appearance draws dark icons, so they stay visible on the light backgrounds
        // set below.
        controller.isAppearanceLightStatusBars = light
        controller.isAppearanceLightNavigationBars = light
        activity.window.statusBarColor = (if (light) LightCanvas else Color(0xFF070B10)).toArgb()
        activity.window.navigationBarColor = (if (light) LightCard else Color(0xFF0A0F15)).toArgb()
    }
}
