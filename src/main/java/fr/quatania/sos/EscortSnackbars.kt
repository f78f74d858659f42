/*
 * Shows French snackbars on the activity's host when GPS is missing or escort activation fails.
 */
package fr.quatania.sos

internal suspend fun MainActivity.showGpsUnavailable() {
    snackbarHostState.showSnackbar("Position GPS indisponible")
}

internal suspend fun MainActivity.showEscortActivationError(error: Exception) {
    snackbarHostState.showSnackbar("Activation impossible: ${error.message}")
}
