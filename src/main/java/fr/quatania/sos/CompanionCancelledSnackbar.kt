/*
 * Tells the user, through a long snackbar, that the deep-sleep authorization was cancelled.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

internal suspend fun MainActivity.showCompanionCancelledSnackbar() {
    snackbarHostState.showSnackbar(
        message = "Autorisation veille profonde annulee. Le bouton reste actif ecran allume/verrouille.",
        duration = SnackbarDuration.Long,
    )
}
