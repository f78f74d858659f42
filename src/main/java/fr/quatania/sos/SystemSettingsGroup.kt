/*
 * Builds a composable column body for the system settings group. When escortUiEnabled is true, it
 * shows a secure-return row and its divider first. The audio row is always shown, and each row
 * passes its SettingsPage to onOpen on tap.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.runtime.Composable

internal fun SystemSettingsGroup(
    escortUiEnabled: Boolean,
    onOpen: (SettingsPage) -> Unit,
    appSilentModeEnabled: Boolean,
    speakerphoneEnabled: Boolean
): @Composable ColumnScope.() -> Unit = {
            if (escortUiEnabled) {
                SettingsActionRow(
                    icon = Icons.Default.Shield,
                    title = "Retour sécurisé",
                    subtitle = "Codes normal et contrainte",
                    onClick = { onOpen(SettingsPage.RETURN_SECURITY) }
                )
                SettingsActionDivider()
            }
            SettingsActionRow( //definit l'icone du bouton audio sur l'écran parametres
                icon = Icons.Default.VolumeUp,
                title = "Sons et audio opérateur",
                subtitle = when {
                    // Silent mode is checked first, so it takes priority: with both flags on, the
                    // subtitle reads as total discreet mode. The switch is on only when silent
                    // mode is off and speakerphone is on, which matches the middle subtitle case.
                    appSilentModeEnabled -> "Mode discret total actif"
                    speakerphoneEnabled -> "Haut-parleur actif pour le centre"
                    else -> "Mode discret sélectionné"
                },
                checked = !appSilentModeEnabled && speakerphoneEnabled,
                onClick = { onOpen(SettingsPage.AUDIO) }
            )
        }
