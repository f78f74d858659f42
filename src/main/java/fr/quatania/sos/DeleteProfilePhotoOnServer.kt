/*
 * Deletes the profile photo on the server, then locally, bumps the photo version and reports the
 * outcome in a snackbar.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.deleteProfilePhotoOnServer(apiBaseUrl: String, token: String) {
  runCatching {
    SosApi(apiBaseUrl).deleteProfilePhoto(token)
  }.onSuccess {
    // The local file is removed only after the server call succeeds; on failure it stays.
    withContext(Dispatchers.IO) { profilePhotoFile().delete() }
    profilePhotoVersion += 1
    snackbarHostState.showSnackbar("Photo de profil supprimee")
  }.onFailure { error ->
    snackbarHostState.showSnackbar("Suppression impossible : ${error.message}")
  }
}
