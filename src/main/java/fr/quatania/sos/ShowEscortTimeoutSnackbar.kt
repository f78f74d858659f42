/*
 * Replaces any visible snackbar with the escort timeout message, shown for the long duration.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

suspend fun MainActivity.showEscortTimeoutSnackbar(update: EscortTimeoutUpdate) {
  snackbarHostState.currentSnackbarData?.dismiss()
  snackbarHostState.showSnackbar(update.message, duration = SnackbarDuration.Long)
}
