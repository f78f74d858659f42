/*
 * Shows a Safee case scan message in a long snackbar and suspends until it is dismissed.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

internal suspend fun MainActivity.showSafeeCaseScanMessage(message: String) {
    snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Long)
}
