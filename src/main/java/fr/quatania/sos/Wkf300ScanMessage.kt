/*
 * Shows a Wkf300 scan message in a long-duration snackbar and suspends until it is dismissed.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

internal suspend fun MainActivity.showWkf300ScanMessage(message: String) {
    snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Long)
}
