package fr.quatania.sos

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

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

/** Vrai quand l'interface tourne sur la palette claire. */
val LocalLightAppearance = compositionLocalOf { false }

/** Apparence choisie + callback de changement. */
val LocalAppearance = compositionLocalOf { AppAppearance.DARK }
/**
 * The default callback does nothing, so without a provider the chips can be tapped but the
 * appearance never changes.
 */
val LocalSetAppearance = compositionLocalOf<(AppAppearance) -> Unit> { {} }

// Palette claire.
val LightCanvas = Color(0xFFF0F3F9)
val LightCard = Color(0xFFFFFFFF)
val LightSubtle = Color(0xFFE7ECF6)
val LightBorder = Color(0xFFD0D8E7)
val LightInk = Color(0xFF121F39)
val LightMuted = Color(0xFF495873)
val LightViolet = Color(0xFF5436C8)
val LightGreen = Color(0xFF12683E)
val LightRed = Color(0xFFB21631)
val LightAmber = Color(0xFF805000)

/** Couleur adaptée à la palette claire si active, sinon sa pendant sombre. */
@Composable
fun appearanceColor(dark: Color, light: Color): Color =
    if (LocalLightAppearance.current) light else dark

/**
 * Couleur "encre" (texte / trait) : blanc en sombre, onSurface du thème en clair.
 */
val AppInk: Color
    /**
     * In light mode the ink comes from the theme's onSurface instead of a fixed colour, so it
     * stays consistent with the colour scheme.
     */
    @Composable get() = appearanceColor(Color.White, MaterialTheme.colorScheme.onSurface)

/** Trois puces éléments compacts. */
@Composable
fun AppearanceSelector() {
    // Without a provider this falls back to DARK, so the Dark chip shows as selected.
    val appearance = LocalAppearance.current
    val setAppearance = LocalSetAppearance.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Chips follow the enum's declaration order: Système, Clair, Sombre.
        AppAppearance.entries.forEach { option ->
            FilterChip(
                selected = appearance == option,
                onClick = { setAppearance(option) },
                label = { Text(option.label, maxLines = 1) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = LightViolet,
                    selectedLabelColor = Color.White
                )
            )
        }
    }
}
