/*
 * Renders four status rows inside a Column, for Bluetooth, microphone, camera and battery
 * optimisation, with an inset divider between each pair. Each row takes both its message and its
 * granted indicator from one boolean of OnboardingPermissionState, so the text and the status
 * shown cannot disagree.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Declared on ColumnScope, so callers must invoke it from inside a Column's content lambda; the
 * rows stack vertically in the order written.
 */
@Composable
internal fun ColumnScope.DeviceAccessRows(
    state: OnboardingPermissionState
) {
    SettingsStatusRow(
        icon = Icons.Default.Bluetooth,
        title = "Bouton Bluetooth",
        body = if (state.bluetoothGranted) {
            "Permissions et Bluetooth actifs."
        } else {
            "Les boutons connectes peuvent etre limites."
        },
        granted = state.bluetoothGranted
    )
    // All three dividers here use the same 76 dp start inset; changing one alone would misalign it
    // with the others and with the dividers in LocationAndNotificationRows.
    SettingsActionDivider(start = 76.dp)
    SettingsStatusRow(
        icon = Icons.Default.Mic,
        title = "Microphone",
        body = if (state.microphoneGranted) {
            "Audio centre disponible."
        } else {
            "Le centre peut manquer d'audio live."
        },
        granted = state.microphoneGranted
    )
    SettingsActionDivider(start = 76.dp)
    SettingsStatusRow(
        icon = Icons.Default.Videocam,
        title = "Camera",
        body = if (state.cameraGranted) {
            "Video live disponible."
        } else {
            "Le live video sera limite."
        },
        granted = state.cameraGranted
    )
    SettingsActionDivider(start = 76.dp)
    // Unlike the three rows above, which read permission flags, this row uses
    // batteryOptimizationChecked as its granted state, so it shows as satisfied as soon as that
    // flag is true.
    SettingsStatusRow(
        icon = Icons.Default.Settings,
        title = "Optimisation batterie",
        body = if (state.batteryOptimizationChecked) {
            "Android ne restreint pas SafeReturn."
        } else {
            "Le constructeur peut couper l'app en arriere-plan."
        },
        granted = state.batteryOptimizationChecked
    )
}
