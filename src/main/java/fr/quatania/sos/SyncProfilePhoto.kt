/*
 * Downloads the profile photo and writes non-empty bytes to the local file on the IO dispatcher.
 * Fetch failures are ignored.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.syncProfilePhoto(apiBaseUrl: String, token: String) {
    runCatching { SosApi(apiBaseUrl).fetchProfilePhoto(token) }
        .onSuccess { bytes ->
            if (bytes != null && bytes.isNotEmpty()) {
                withContext(Dispatchers.IO) {
                    profilePhotoFile().writeBytes(bytes)
                }
                // Incremented only after the file write completes.
                profilePhotoVersion += 1
            }
        }
}
