/*
 * Asks the user for nearby-devices and location permissions through a snackbar whose action opens
 * the app settings.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult

internal suspend fun MainActivity.showBluetoothPermissionSnackbar() {
    when (
        snackbarHostState.showSnackbar(
            message = "Autorisez Appareils a proximite et la localisation pour scanner le bouton.",
            actionLabel = "REGLAGES",
            duration = SnackbarDuration.Long,
        )
    ) {
        // Only tapping the action opens settings; a dismissal or timeout does nothing.
        SnackbarResult.ActionPerformed -> openAppSettings()
        SnackbarResult.Dismissed -> Unit
    }
}
