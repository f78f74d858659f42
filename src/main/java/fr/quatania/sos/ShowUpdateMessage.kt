/*
 * Shows an update's message in a long snackbar and suspends until the snackbar is dismissed.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

internal suspend fun MainActivity.showUpdateMessage(update: BluButtonUpdate) {
    snackbarHostState.showSnackbar(message = update.message, duration = SnackbarDuration.Long)
}
