/*
 * Shows an escort connectivity update's message as a long snackbar, suspending until it is
 * dismissed.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

internal suspend fun MainActivity.showEscortConnectivityUpdate(update: EscortConnectivityUpdate) {
    snackbarHostState.showSnackbar(update.message, duration = SnackbarDuration.Long)
}
