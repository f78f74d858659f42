/*
 * Uploads a profile photo as a multipart form with a single photo part. It builds the OkHttp
 * request itself and runs it with a blocking execute on the calling thread.
 */
package fr.quatania.sos.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal fun SosApi.uploadProfilePhotoRequest(
    content: ByteArray,
    mediaType: String,
    token: String,
) {
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(
            name = "photo",
            filename = "profile.jpg",
            body = content.toRequestBody(mediaType.toMediaType()),
        )
        .build()
    // trimEnd drops trailing slashes, so a baseUrl ending in / still gives exactly one slash
    // before the path.
    val request = Request.Builder()
        .url("${baseUrl.trimEnd('/')}/api/mobile/profile/photo")
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()
    // use closes the response; a non-2xx code throws IllegalStateException carrying the code, and
    // success returns nothing.
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) error("Photo refusee (${response.code})")
    }
}
