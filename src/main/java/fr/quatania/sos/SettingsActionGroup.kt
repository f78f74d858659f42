/*
 * Draws four settings rows with dividers between them: account, monitoring center, permissions and
 * protection. Each row's subtitle is chosen from the boolean flags passed at construction. Each
 * click passes the matching SettingsPage to onOpen. All fields are read-only, so the rows show
 * only the flags the group was built with.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SettingsActionGroup(
    private val isActivated: Boolean,
    private val onOpen: (SettingsPage) -> Unit,
    private val centerConnected: Boolean,
    private val permissionState: OnboardingPermissionState,
    private val bluetoothConnected: Boolean,
    private val safeeCaseConnected: Boolean,
    private val wkf300Connected: Boolean,
    private val appSilentModeEnabled: Boolean,
    private val speakerphoneEnabled: Boolean,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each click lambda is remembered with onOpen as its key. The same lambda instance is
        // reused across recompositions until a different onOpen is passed.
        SettingsActionRow(
            icon = Icons.Default.Person,
            title = "Mes informations",
            subtitle = if (isActivated) "Photo, activation et identifiant" else "Activer ce téléphone",
            onClick = remember(onOpen) { { onOpen(SettingsPage.ACCOUNT) } },
        )
        SettingsActionDivider()
        SettingsActionRow(
            icon = Icons.Default.Business,
            title = "Centre de télésurveillance",
            subtitle = if (centerConnected) "Connexion sécurisée avec SecuriVeille" else "Vérifier la connexion au centre",
            onClick = remember(onOpen) { { onOpen(SettingsPage.CENTER) } },
        )
        SettingsActionDivider()
        // Both the status colour and statusKnown come from criticalPermissionsGranted: green when
        // it is true, orange otherwise.
        SettingsActionRow(
            icon = Icons.Default.CheckCircle,
            title = "Autorisations",
            subtitle = permissionHealthLabel(permissionState),
            statusKnown = permissionState.criticalPermissionsGranted,
            statusColor = if (permissionState.criticalPermissionsGranted) LiveGreen else HelpOrange,
            onClick = remember(onOpen) { { onOpen(SettingsPage.PERMISSIONS) } },
        )
        SettingsActionDivider()
        // The non-null parts are joined with " · ". The BLU part is always present, while the
        // Safee and WKF300 parts appear only when connected. For the audio part, silent mode takes
        // precedence over speakerphone. For example, with BLU and WKF300 connected, silent mode
        // off and speaker on, the subtitle is "Bouton BLU connecté · WKF300 actif · audio
        // opérateur actif".
        SettingsActionRow(
            icon = Icons.Default.Settings,
            title = "Paramètres",
            subtitle = listOfNotNull(
                if (bluetoothConnected) "Bouton BLU connecté" else "Bouton BLU à vérifier",
                if (safeeCaseConnected) "Safee connecte" else null,
                if (wkf300Connected) "WKF300 actif" else null,
                if (appSilentModeEnabled) "mode discret total" else if (speakerphoneEnabled) "audio opérateur actif" else "audio opérateur discret",
            ).joinToString(separator = " · "),
            onClick = remember(onOpen) { { onOpen(SettingsPage.PROTECTION) } },
        )
    }
}
