package fr.quatania.sos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Tab accents (the bottom bar and the screens that echo them).
val helpBlue = Color(0xFF3D7BF7)
val historyAccentBlue = Color(0xFF4C8DF6)
val escortBlue = Color(0xFF2F6FE4)
val reperesIndigo = Color(0xFF5B5BD6)
val reperesLight = Color(0xFF9C9CF0)
val deleteRed = Color(0xFFE5484D)

// Secondary text and panel dividers, in the palette in use.
val textSoft @Composable get() = appearanceColor(Color(0xFFADB8C9), LightMuted)
val panelBorder @Composable get() = appearanceColor(Color(0xFF2A3443), LightBorder)
val settingsViolet = Color(0xFF7B5CE0)
val LightVioletLight = Color(0xFF6E52D9)

// Shared text and alert colours, and the orb's blue.
val sosRed = Color(0xFFFF2747)
val OrbBlue = Color(0xFF3B6CFF)

/**
 * The app's theme: the chosen appearance picks the light or dark palette and is handed, with its
 * change callback, to the screens through LocalLightAppearance, LocalAppearance and
 * LocalSetAppearance.
 */
@Composable
fun SosAppTheme(
    appearance: AppAppearance,
    onAppearanceChange: (AppAppearance) -> Unit,
    content: @Composable () -> Unit,
) {
    val light = appearance.usesLightPalette()
    val colors = if (light) {
        lightColorScheme(
            primary = LightViolet,
            background = LightCanvas,
            surface = LightCard,
            surfaceVariant = LightSubtle,
            onSurface = LightInk,
            onBackground = LightInk,
            outline = LightBorder,
            error = LightRed,
        )
    } else {
        darkColorScheme(
            primary = Color(0xFFC4AFFF),
            background = Color(0xFF0A0F17),
            surface = Color(0xFF101722),
            onSurface = Color.White,
            onBackground = Color.White,
        )
    }
    CompositionLocalProvider(
        LocalLightAppearance provides light,
        LocalAppearance provides appearance,
        LocalSetAppearance provides onAppearanceChange,
    ) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}

/** Bottom bar item colours: the tab's accent when selected, the palette's muted ink otherwise. */
@Composable
internal fun navigationColors(accent: Color): NavigationBarItemColors = NavigationBarItemDefaults.colors(
    selectedIconColor = accent,
    selectedTextColor = accent,
    indicatorColor = accent.copy(alpha = 0.16f),
    unselectedIconColor = textSoft,
    unselectedTextColor = textSoft,
)

/** A rounded selectable pill (history filters). */
@Composable
internal fun FilterPill(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val accent = appearanceColor(Color(0xFF363F79), LightViolet)
    Surface(
        onClick = onClick,
        modifier = modifier.semantics {
            role = Role.Tab
            this.selected = selected
        },
        shape = RoundedCornerShape(50),
        color = if (selected) accent else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) accent else panelBorder),
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (selected) Color.White else AppInk,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
