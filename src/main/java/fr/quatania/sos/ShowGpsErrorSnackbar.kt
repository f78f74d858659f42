/*
 * Shows a French GPS error snackbar; a null exception message prints "null".
 */
package fr.quatania.sos

internal suspend fun MainActivity.showGpsErrorSnackbar(error: Exception) {
    snackbarHostState.showSnackbar("Erreur GPS: ${error.message}")
}
