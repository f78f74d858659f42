/*
 * Compresses a bitmap to JPEG on the IO dispatcher, uploads it, then stores the same bytes
 * locally; runCatching turns any failure into a snackbar rather than an exception.
 */
package fr.quatania.sos

import android.graphics.Bitmap
import fr.quatania.sos.network.SosApi
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun compressBitmapToJpeg(bitmap: Bitmap): ByteArray =
    ByteArrayOutputStream().use { output ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)
        output.toByteArray()
    }

internal suspend fun MainActivity.saveAndUploadProfilePhoto(
    apiBaseUrl: String,
    token: String,
    bitmap: Bitmap,
) {
    runCatching {
        val jpeg = withContext(Dispatchers.IO) {
            compressBitmapToJpeg(bitmap)
        }
        SosApi(apiBaseUrl).uploadProfilePhoto(token, jpeg)
        // Saving runs only after the upload returns, so a failed upload leaves the stored photo
        // unchanged.
        withContext(Dispatchers.IO) {
            saveProfilePhoto(jpeg)
        }
    }.onSuccess {
        profilePhotoVersion++
        snackbarHostState.showSnackbar("Photo de profil mise a jour")
    }.onFailure { error ->
        snackbarHostState.showSnackbar("Photo non synchronisee : ${error.message}")
    }
}
