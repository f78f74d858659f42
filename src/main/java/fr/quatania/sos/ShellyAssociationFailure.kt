/*
 * Shows the given error text in a long snackbar, or a fixed French fallback when it is null.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

suspend fun MainActivity.showShellyAssociationFailure(errorMessage: CharSequence?) {
  snackbarHostState.showSnackbar(
    errorMessage?.toString() ?: "Association Android compagnon impossible pour le Shelly.",
    duration = SnackbarDuration.Long,
  )
}
