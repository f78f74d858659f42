package fr.quatania.sos

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable

/**
 * Apparence de l'interface — l'utilisateur peut choisir le suivi du système, le
 * clair ou le sombre.
 */
enum class AppAppearance(val label: String) {
    SYSTEM("Système"),
    LIGHT("Clair"),
    DARK("Sombre");

    /** Indique sur quelle palette (claire ou sombre) rendre ce choix. */
    @Composable
    internal fun usesLightPalette(): Boolean = when (this) {
        // Only SYSTEM depends on the device setting, so it is re-read on each composition and
        // follows a system theme change.
        SYSTEM -> !isSystemInDarkTheme()
        LIGHT -> true
        DARK -> false
    }
}
