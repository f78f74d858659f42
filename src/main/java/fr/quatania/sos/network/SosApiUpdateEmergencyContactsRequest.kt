/*
 * Posts the device id with the emergency contacts, passed as one string, to the contacts path and
 * returns the reply from call unchanged.
 */
package fr.quatania.sos.network

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SosApi.updateEmergencyContactsRequest(
    deviceId: String,
    contacts: String,
    token: String,
): org.json.JSONObject {
    val payload = org.json.JSONObject()
        .put("device_id", deviceId)
        .put("emergency_contacts", contacts)
        .toString()
    return call("/api/mobile/device/contacts", payload.toRequestBody(json), token)
}
