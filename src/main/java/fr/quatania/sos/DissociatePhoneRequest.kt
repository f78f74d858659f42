/*
 * Unlinks the phone from the account on the server, then stops the foreground service and resets
 * local activation, contacts, safe zones and status, recording and announcing the result.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

import fr.quatania.sos.network.SosApi

internal suspend fun MainActivity.dissociatePhoneRequest(apiBaseUrl: String, token: String) {
    try {
        // A failure here or in any later step skips the remaining resets and only shows the error
        // in a long snackbar.
        SosApi(apiBaseUrl).dissociateDevice(token)
        stopSosForegroundService()
        store.clearActivation()
        emergencyContacts = store.emergencyContacts ?: "[]"
        safeZones = emptyList()
        sessionStatus = "Téléphone dissocié"
        recordHistory("ACTIVATION", "Téléphone dissocié")
        snackbarHostState.showSnackbar("Téléphone dissocié du compte")
    } catch (exception: Exception) {
        snackbarHostState.showSnackbar("Dissociation impossible : ${exception.message}", duration = SnackbarDuration.Long)
    }
}
