/*
 * Shows a fixed French snackbar saying the GPS position is unavailable.
 */
package fr.quatania.sos

internal suspend fun MainActivity.showGpsUnavailableSnackbar() {
    snackbarHostState.showSnackbar("Position GPS indisponible")
}
