/*
 * Sends an activation request with the code, phone name, platform and app version, and returns the
 * device id and token from the reply.
 */
package fr.quatania.sos.network

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun SosApi.activate(activationCode: String, phoneName: String): ActivationResult {
    val body = JSONObject()
        .put("activation_code", activationCode)
        .put("phone_name", phoneName)
        .put("platform", "android")
        .put("app_version", "0.8.14")
        .toString()
        .toRequestBody(json)
    val response = call("/api/mobile/activate", body)
    // getString throws if either key is missing, so a partial reply fails activation.
    return ActivationResult(response.getString("device_id"), response.getString("token"))
}
