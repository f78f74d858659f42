/*
 * Dismisses any visible snackbar first so the purge message shows at once, for the long duration.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

suspend fun MainActivity.showProtectionPurgedSnackbar(update: ProtectionPurgedUpdate) {
  snackbarHostState.currentSnackbarData?.dismiss()
  snackbarHostState.showSnackbar(update.message, duration = SnackbarDuration.Long)
}
