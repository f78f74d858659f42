/*
 * Renders three status rows in a Column, for while-in-use location, always-allowed location and
 * notifications, separated by dividers with a 76 dp start inset. Each row takes its message and
 * its granted indicator from one flag of OnboardingPermissionState.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.LocationAndNotificationRows(
    state: OnboardingPermissionState
) {
    SettingsStatusRow(
        icon = Icons.Default.LocationOn,
        title = "Position precise",
        body = if (state.locationWhileInUseGranted) {
            "Accordee pendant l'utilisation."
        } else {
            "A autoriser avant la position permanente."
        },
        granted = state.locationWhileInUseGranted
    )
    SettingsActionDivider(start = 76.dp)
    // This row follows the while-in-use row because that row's pending text asks for while-in-use
    // access before permanent location. When this flag is false, the user is told to choose Always
    // allow in the Android settings.
    SettingsStatusRow(
        icon = Icons.Default.LocationOn,
        title = "Position Toujours autoriser",
        body = if (state.locationAlwaysGranted) {
            "Suivi disponible en arriere-plan."
        } else {
            "Choisissez Toujours autoriser dans les reglages Android."
        },
        granted = state.locationAlwaysGranted
    )
    SettingsActionDivider(start = 76.dp)
    // Notifications use the same pattern as the rows above: the pending text says they must be
    // allowed to keep protection running.
    SettingsStatusRow(
        icon = Icons.Default.Notifications,
        title = "Notifications",
        body = if (state.notificationsGranted) {
            "Alertes et service actif disponibles."
        } else {
            "A autoriser pour maintenir la protection."
        },
        granted = state.notificationsGranted
    )
}
