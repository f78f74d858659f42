/*
 * Builds a composable column body that shows the settings row for the active external button mode.
 * The mode string is matched against three fixed values, so at most one row appears, and any other
 * value shows nothing. Each row's switch state and subtitle follow its own connected flag, and a
 * tap passes that row's SettingsPage to onOpen.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.Composable

/**
 * This returns a lambda rather than drawing anything itself, so the caller must invoke it inside a
 * Column. The flags are captured when the lambda is created, so it needs to be rebuilt when they
 * change.
 */
internal fun ExternalButtonGroup(
    externalButtonMode: String,
    bluetoothConnected: Boolean,
    onOpen: (SettingsPage) -> Unit,
    safeeCaseConnected: Boolean,
    wkf300Connected: Boolean
): @Composable ColumnScope.() -> Unit = {
            if (externalButtonMode == "shelly") { //definit l'icone du bouton blutooth sur l'écran parametres puis ajoute une barre d'accueil supplementaire
                SettingsActionRow(
                    icon = Icons.Default.Bluetooth,
                    title = "Bouton Bluetooth",
                    subtitle = if (bluetoothConnected) "Bouton BLU connecté" else "Bouton non détecté",
                    checked = bluetoothConnected,
                    onClick = { onOpen(SettingsPage.BLUETOOTH) }
                )
                SettingsActionDivider()
            }
            if (externalButtonMode == "safee") {
                SettingsActionRow(
                    icon = Icons.Default.Shield,
                    title = "Safee Case",
                    subtitle = if (safeeCaseConnected) "Bouton Safee connecte" else "Module Safee separe",
                    checked = safeeCaseConnected,
                    onClick = { onOpen(SettingsPage.SAFEE_CASE) }
                )
            }

            if (externalButtonMode == "wkf300") {
                // Here the divider comes before the WKF300 row. The shelly branch puts its divider
                // after its row, and the safee branch draws none.
                SettingsActionDivider()
                SettingsActionRow(
                    icon = Icons.Default.Bluetooth,
                    title = "WKF300",
                    subtitle = if (wkf300Connected) "Bouton WKF300 detecte" else "Module WKF300 separe",
                    checked = wkf300Connected,
                    onClick = { onOpen(SettingsPage.WKF300) }
                )
            }

        }
