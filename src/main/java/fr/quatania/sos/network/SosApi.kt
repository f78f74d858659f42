/*
 * Wraps one OkHttp client to reach the centre's mobile REST API: each suspend method builds a JSON
 * body or query string, sends it through call, get or delete (the profile photo endpoints build
 * their own requests), and maps the JSON reply to a result object. Non-2xx replies raise
 * IllegalStateException with the status code, and the token travels as a Bearer header. The shared
 * client has fixed timeouts and an interceptor that passes server Date headers from fresh
 * same-origin successes to CenterClock. Most methods switch to Dispatchers.IO themselves, and call
 * and get switch as well, so callers may invoke them from any dispatcher.
 */
package fr.quatania.sos.network

import android.os.SystemClock
import fr.quatania.sos.navigation.EscortNavigationData
import fr.quatania.sos.navigation.NavPoint
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import java.net.InetAddress
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client REST de l'API mobile.
 */
class SosApi(internal val baseUrl: String) {
    /**
     * Media type given to every JSON request body built in this class.
     */
    internal val json = "application/json; charset=utf-8".toMediaType()
    /**
     * Shared by all requests, so the 10 s connect and 15 s read limits apply everywhere unless
     * call is given timeoutMillis.
     */
    internal val client: OkHttpClient =
        OkHttpClient.Builder()
            .dns(object : Dns {
                // Resolution is handed straight to Dns.SYSTEM, so host lookups behave as with the
                // default resolver.
                override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM.lookup(hostname)
            })
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                // elapsedRealtime is monotonic, so sentAt and receivedAt bracket the whole round
                // trip, redirects included, even if the wall clock changes meanwhile.
                val sentAt = SystemClock.elapsedRealtime()
                val response = chain.proceed(request)
                val receivedAt = SystemClock.elapsedRealtime()
                // response.request is the request that actually produced the response after any
                // redirects, so comparing it with the original request catches a redirect to
                // another scheme, host or port.
                val requestUrl = response.request.url
                val sameOrigin =
                    requestUrl.scheme == request.url.scheme &&
                        requestUrl.host == request.url.host &&
                        requestUrl.port == request.url.port
                // Seule une réponse fraîche (Age nul) du même serveur sert à recaler l'horloge du centre.
                if (response.isSuccessful && sameOrigin && (response.header("Age")?.toLongOrNull() ?: 0L) == 0L) {
                    // getDate returns null when Date is missing or cannot be parsed, and then
                    // nothing is observed; otherwise the server time in epoch milliseconds is
                    // passed with both timestamps.
                    response.headers.getDate("Date")?.let { serverTime ->
                        CenterClock.observe(baseUrl, serverTime.time, sentAt, receivedAt)
                    }
                }
                // The response is returned untouched; the interceptor only reads headers.
                response
            }
            .build()

    /**
     * The reply fields default to empty strings, so a reply without mobile_device_id or token
     * still yields an ActivationResult, and the caller must check for blanks.
     */
    suspend fun activate(activationCode: String, phoneName: String): ActivationResult {
        return withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("activation_code", activationCode)
                .put("phone_name", phoneName)
                .put("platform", "android")
            // No bearer token is passed, so this request carries no Authorization header.
            val response = call("/api/mobile/activate", body.toString().toRequestBody(json))
            ActivationResult(
                deviceId = response.optString("mobile_device_id", ""),
                token = response.optString("token", ""),
            )
        }
    }

    /**
     * Each null argument leaves its key out of the body rather than sending a JSON null; only
     * device_id is always present.
     */
    suspend fun triggerSos(
        token: String,
        deviceId: String,
        latitude: Double?,
        longitude: Double?,
        accuracy: Float?,
        gpsReliability: String?,
        battery: Int?,
        source: String? = null,
    ): SosResult {
        return withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("device_id", deviceId)
                .apply {
                    // JSONObject.put has a double overload, so a null latitude is skipped and a
                    // present one is written as a number.
                    latitude?.let { put("latitude", it) }
                    longitude?.let { put("longitude", it) }
                    // The Float is widened to Double so it is written through the double overload
                    // of put.
                    accuracy?.let { put("accuracy_m", it.toDouble()) }
                    gpsReliability?.let { put("gps_reliability", it) }
                    battery?.let { put("battery", it) }
                    source?.let { put("source", it) }
                }
            // The reply's stream_url is mapped to dashboardUrl, and status falls back to
            // DECLENCHEE when the reply has none.
            val response = call("/api/mobile/alarm/trigger", body.toString().toRequestBody(json), token)
            SosResult(
                eventId = response.optString("event_id", ""),
                dashboardUrl = response.optString("stream_url", ""),
                status = response.optString("status", "DECLENCHEE"),
            )
        }
    }

    /**
     * Same shape as triggerSos without gps_reliability or source, posted to the help endpoint; the
     * status fallback is AIDE_DEMANDEE.
     */
    suspend fun requestHelp(
        token: String,
        deviceId: String,
        latitude: Double?,
        longitude: Double?,
        accuracy: Float?,
        battery: Int?,
    ): SosResult {
        return withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("device_id", deviceId)
                .apply {
                    latitude?.let { put("latitude", it) }
                    longitude?.let { put("longitude", it) }
                    accuracy?.let { put("accuracy_m", it.toDouble()) }
                    battery?.let { put("battery", it) }
                }
            val response = call("/api/mobile/help/request", body.toString().toRequestBody(json), token)
            SosResult(
                eventId = response.optString("event_id", ""),
                dashboardUrl = response.optString("stream_url", ""),
                status = response.optString("status", "AIDE_DEMANDEE"),
            )
        }
    }

    /**
     * getString throws JSONException when event_id or status is missing, so an incomplete reply
     * fails the call instead of giving defaults.
     */
    suspend fun fetchHelpRequestStatus(token: String, eventId: String): HelpRequestStatus {
        return withContext(Dispatchers.IO) {
            val response = get("/api/mobile/help/$eventId", token)
            HelpRequestStatus(
                eventId = response.getString("event_id"),
                status = response.getString("status"),
                liveEnabled = response.optBoolean("live_enabled", false),
            )
        }
    }

    /**
     * Posts an empty JSON object and returns the raw reply object without interpreting it.
     */
    suspend fun cancelHelpRequest(token: String, eventId: String): JSONObject {
        return withContext(Dispatchers.IO) {
            call(
                "/api/mobile/help/$eventId/cancel",
                "{}".toRequestBody(json),
                token,
            )
        }
    }

    /**
     * Same empty-body POST pattern as cancelHelpRequest, carrying only the token.
     */
    suspend fun dissociateDevice(token: String): JSONObject {
        return withContext(Dispatchers.IO) {
            call(
                "/api/mobile/device/dissociate",
                "{}".toRequestBody(json),
                token,
            )
        }
    }

    /** Téléverse (ou remplace) la photo de profil de l'utilisateur. */
    suspend fun uploadProfilePhoto(token: String, content: ByteArray, mediaType: String = "image/jpeg") {
        // Built by hand rather than through call because the body is raw image bytes with their
        // own media type, the method is PUT and the reply body is not parsed.
        withContext(Dispatchers.IO) {
            val body = content.toRequestBody(mediaType.toMediaType())
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/mobile/profile/photo")
                .header("Authorization", "Bearer $token")
                .put(body)
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // error() throws IllegalStateException, so any non-2xx reply fails the upload
                    // with its status code.
                    error("Import photo impossible (${response.code})")
                }
            }
        }
    }

    /** Récupère la photo de profil (bytes image) ; null si aucune photo (404). */
    suspend fun fetchProfilePhoto(token: String): ByteArray? {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/mobile/profile/photo")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                when {
                    // 404 is checked before isSuccessful so that having no photo gives null while
                    // every other failure throws.
                    response.code == 404 -> null
                    !response.isSuccessful -> error("Photo indisponible (${response.code})")
                    else -> response.body?.bytes()
                }
            }
        }
    }

    /**
     * Unlike fetchProfilePhoto, a 404 here is not special-cased and throws like any other non-2xx
     * reply.
     */
    suspend fun deleteProfilePhoto(token: String) {
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/mobile/profile/photo")
                .header("Authorization", "Bearer $token")
                .delete()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    error("Suppression impossible (${response.code})")
                }
            }
        }
    }

    /**
     * The caller's telemetry object is sent as is; no fields are added.
     */
    suspend fun sendTerminalTelemetry(token: String, telemetry: JSONObject): JSONObject {
        return withContext(Dispatchers.IO) {
            call(
                "/api/mobile/device/telemetry",
                telemetry.toString().toRequestBody(json),
                token,
            )
        }
    }

    /**
     * Missing keys take these defaults: beacon enabled, external button mode shelly, app mode
     * full. A missing mobile_sia object reaches MobileSiaConfig.fromJson as null.
     */
    suspend fun fetchDeviceConfig(token: String): DeviceConfig {
        return withContext(Dispatchers.IO) {
            val response = get("/api/mobile/device/config", token)
            DeviceConfig(
                beaconEnabled = response.optBoolean("beacon_enabled", true),
                externalButtonMode = response.optString("external_button_mode", "shelly"),
                mobileAppMode = response.optString("mobile_app_mode", "full"),
                mobileSia = MobileSiaConfig.fromJson(response.optJSONObject("mobile_sia")),
            )
        }
    }

    suspend fun fetchNotifications(token: String): List<MobileNotification> {
        return withContext(Dispatchers.IO) {
            val response = get("/api/mobile/notifications", token)
            // A reply without the notifications array yields an empty list.
            val items = response.optJSONArray("notifications") ?: JSONArray()
            (0 until items.length()).mapNotNull { index ->
                val item = items.optJSONObject(index) ?: return@mapNotNull null
                // Entries that are not objects are skipped, but an entry without id makes
                // getString throw and fails the whole list; message and created_at become empty
                // strings when missing.
                MobileNotification(
                    id = item.getString("id"),
                    title = item.optString("title", "Notification"),
                    message = item.optString("message"),
                    level = item.optString("level", "INFO"),
                    createdBy = item.optNullableString("created_by"),
                    createdAt = item.optString("created_at"),
                    readAt = item.optNullableString("read_at"),
                )
            }
        }
    }

    /**
     * Empty-body POST whose reply is returned unparsed.
     */
    suspend fun markNotificationRead(token: String, notificationId: String): JSONObject {
        return withContext(Dispatchers.IO) {
            call(
                "/api/mobile/notifications/$notificationId/read",
                "{}".toRequestBody(json),
                token,
            )
        }
    }

    /**
     * Same pattern as markNotificationRead on the archive endpoint.
     */
    suspend fun archiveNotification(token: String, notificationId: String): JSONObject {
        return withContext(Dispatchers.IO) {
            call(
                "/api/mobile/notifications/$notificationId/archive",
                "{}".toRequestBody(json),
                token,
            )
        }
    }

    /**
     * Returns true only when /health answers 2xx with a non-empty status; a reply without status
     * makes optString return an empty string, so the result is false rather than an exception.
     */
    suspend fun testCenterConnection(): Boolean {
        return withContext(Dispatchers.IO) {
            // Appel sans jeton ; une erreur réseau ou HTTP est propagée à l'appelant.
            get("/health").optString("status") != ""
        }
    }

    /**
     * Latitude and longitude are always sent; the four optional readings are left out when null.
     */
    suspend fun sendGps(
        token: String,
        eventId: String,
        latitude: Double,
        longitude: Double,
        accuracy: Float?,
        speed: Float?,
        gpsReliability: String?,
        battery: Int?,
    ): GpsUpdateResult {
        return withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("latitude", latitude)
                .put("longitude", longitude)
                .apply {
                    accuracy?.let { put("accuracy_m", it.toDouble()) }
                    speed?.let { put("speed_kmh", it.toDouble()) }
                    gpsReliability?.let { put("gps_reliability", it) }
                    battery?.let { put("battery", it) }
                }
            val response = call(
                "/api/mobile/gps/$eventId",
                body.toString().toRequestBody(json),
                token,
            )
            // Falls back to the eventId argument and to ok when the reply omits them.
            GpsUpdateResult(
                eventId = response.optString("event_id", eventId),
                status = response.optString("status", "ok"),
            )
        }
    }

    /**
     * safetyMarginMinutes defaults to 10 and is always sent, as is localHour, while
     * estimatedDurationMinutes is left out when null.
     */
    suspend fun startEscort(
        token: String,
        deviceId: String,
        destinationType: String,
        destinationLabel: String,
        destinationAddress: String,
        destinationLat: Double,
        destinationLng: Double,
        startLat: Double,
        startLng: Double,
        accuracy: Float?,
        gpsReliability: String?,
        battery: Int?,
        networkType: String?,
        localHour: Int,
        estimatedDurationMinutes: Int? = null,
        safetyMarginMinutes: Int = 10,
    ): EscortResult {
        return withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("device_id", deviceId)
                .put("destination_type", destinationType)
                .put("destination_label", destinationLabel)
                .put("destination_address", destinationAddress)
                .put("destination_lat", destinationLat)
                .put("destination_lng", destinationLng)
                .put("start_lat", startLat)
                .put("start_lng", startLng)
                .apply {
                    accuracy?.let { put("accuracy_m", it.toDouble()) }
                    gpsReliability?.let { put("gps_reliability", it) }
                    battery?.let { put("battery", it) }
                    networkType?.let { put("network_type", it) }
                    put("local_hour", localHour)
                    estimatedDurationMinutes?.let { put("estimated_duration_minutes", it) }
                    put("safety_margin_minutes", safetyMarginMinutes)
                }
            val response = call(
                "/api/mobile/escort/start",
                body.toString().toRequestBody(json),
                token,
            )
            // parseEscort throws if the reply lacks any field it reads with getString.
            parseEscort(response)
        }
    }

    suspend fun fetchEscortNavigation(token: String, eventId: String): EscortNavigationData {
        return withContext(Dispatchers.IO) {
            val response = get("/api/mobile/escort/$eventId/navigation", token)
            val routeJson = response.optJSONObject("route")
            // route.points is preferred, then a top-level route_points, else an empty array; the
            // trailing elvis only satisfies the nullable type of optJSONArray.
            val routePointsJson = when {
                routeJson?.optJSONArray("points") != null -> routeJson.optJSONArray("points")
                response.optJSONArray("route_points") != null -> response.optJSONArray("route_points")
                else -> JSONArray()
            } ?: JSONArray()
            val routePoints = (0 until routePointsJson.length()).mapNotNull { index ->
                val item = routePointsJson.optJSONObject(index) ?: return@mapNotNull null
                // optDouble yields NaN for a missing lat or lng, so such a point is kept with NaN
                // coordinates.
                NavPoint(item.optDouble("lat"), item.optDouble("lng"))
            }
            // This method never fills zones or routeProfile; only the route comes from the reply.
            EscortNavigationData(
                eventId = response.optString("event_id", eventId),
                route = routePoints,
                zones = emptyList(),
                routeProfile = null,
            )
        }
    }

    suspend fun fetchActiveEscort(token: String): EscortResult? {
        return withContext(Dispatchers.IO) {
            val response = get("/api/mobile/escort/active", token)
            // isNull is true both for a missing escort key and for a JSON null, and either case
            // gives null.
            if (response.isNull("escort")) null else parseEscort(response.getJSONObject("escort"))
        }
    }

    suspend fun fetchPendingSafetyConfirmation(token: String): PendingSafetyConfirmation? {
        return withContext(Dispatchers.IO) {
            val response = get("/api/mobile/protection/pending-safety", token)
            // Same null handling as fetchActiveEscort; when protection is present, both event_id
            // and event_type are required.
            if (response.isNull("protection")) {
                null
            } else {
                response.getJSONObject("protection").let {
                    PendingSafetyConfirmation(
                        eventId = it.getString("event_id"),
                        eventType = it.getString("event_type"),
                    )
                }
            }
        }
    }

    /**
     * Unlike the other position calls this body has no device_id; gps_valid and local_hour are
     * always sent, and terminal is nested as a JSON object when given.
     */
    suspend fun sendEscortHeartbeat(
        token: String,
        escortSessionId: String,
        latitude: Double?,
        longitude: Double?,
        accuracy: Float?,
        speed: Float?,
        gpsReliability: String?,
        battery: Int?,
        networkType: String?,
        gpsValid: Boolean,
        localHour: Int,
        terminal: JSONObject? = null,
        timeoutMillis: Long? = null,
    ): EscortHeartbeatResult {
        return withContext(Dispatchers.IO) {
            val body = JSONObject()
                .apply {
                    latitude?.let { put("latitude", it) }
                    longitude?.let { put("longitude", it) }
                    accuracy?.let { put("accuracy_m", it.toDouble()) }
                    speed?.let { put("speed_kmh", it.toDouble()) }
                    gpsReliability?.let { put("gps_reliability", it) }
                    battery?.let { put("battery", it) }
                    networkType?.let { put("network_type", it) }
                    put("gps_valid", gpsValid)
                    put("local_hour", localHour)
                    terminal?.let { put("terminal", it) }
                }
            // timeoutMillis, when set, replaces the client timeouts for this one request with a
            // single deadline covering the whole call.
            val response = call(
                "/api/mobile/escort/$escortSessionId/heartbeat",
                body.toString().toRequestBody(json),
                token,
                timeoutMillis = timeoutMillis,
            )
            parseEscortHeartbeat(response)
        }
    }

    /**
     * Sends only needs_help; the reply is parsed like a heartbeat.
     */
    suspend fun respondEscortCheckIn(
        token: String,
        escortSessionId: String,
        needsHelp: Boolean,
    ): EscortHeartbeatResult {
        return withContext(Dispatchers.IO) {
            val body = JSONObject().put("needs_help", needsHelp)
            val response = call(
                "/api/mobile/escort/$escortSessionId/check-in/respond",
                body.toString().toRequestBody(json),
                token,
            )
            parseEscortHeartbeat(response)
        }
    }

    suspend fun completeEscort(
        token: String,
        escortSessionId: String,
        duress: Boolean,
        comment: String,
    ): EscortHeartbeatResult {
        return withContext(Dispatchers.IO) {
            // confirmed is always the opposite of duress, e.g. duress true sends confirmed false
            // and duress true.
            val body = JSONObject()
                .put("confirmed", !duress)
                .put("duress", duress)
                .put("comment", comment)
            val response = call(
                "/api/mobile/escort/$escortSessionId/complete",
                body.toString().toRequestBody(json),
                token,
            )
            parseEscortHeartbeat(response)
        }
    }

    suspend fun searchAddresses(
        query: String,
        latitude: Double?,
        longitude: Double?,
    ): List<AddressSuggestion> {
        return withContext(Dispatchers.IO) {
            // The query is form-encoded, so a space becomes +; lat and lng are added only when
            // both are known. No token is sent.
            val response = get(
                "/api/mobile/addresses/search?q=${URLEncoder.encode(query, StandardCharsets.UTF_8.name())}" +
                    (if (latitude != null && longitude != null) {
                        "&lat=$latitude&lng=$longitude"
                    } else {
                        ""
                    }),
            )
            // A reply without suggestions yields an empty list; entries without lat or lng get NaN
            // coordinates.
            val items = response.optJSONArray("suggestions") ?: JSONArray()
            (0 until items.length()).mapNotNull { index ->
                val item = items.optJSONObject(index) ?: return@mapNotNull null
                AddressSuggestion(
                    label = item.optString("label", ""),
                    latitude = item.optDouble("lat"),
                    longitude = item.optDouble("lng"),
                )
            }
        }
    }

    // Position optionnelle, transmise au serveur si elle est connue.
    suspend fun fetchSafeZones(
        token: String,
        latitude: Double? = null,
        longitude: Double? = null,
    ): List<SafeZone> {
        return withContext(Dispatchers.IO) {
            // Both coordinates must be non-null for the position to be added; one alone is
            // dropped.
            val query = if (latitude != null && longitude != null) "?lat=$latitude&lng=$longitude" else ""
            val response = get("/api/mobile/safe-zones" + query, token)
            val items = response.optJSONArray("safe_zones") ?: JSONArray()
            (0 until items.length()).mapNotNull { index ->
                val item = items.optJSONObject(index) ?: return@mapNotNull null
                parseSafeZone(item)
            }
        }
    }

    suspend fun saveSafeZone(
        token: String,
        zoneType: String,
        label: String,
        address: String,
        latitude: Double,
        longitude: Double,
        radiusMeters: Int,
        safeZoneId: String? = null,
    ): SafeZone {
        return withContext(Dispatchers.IO) {
            // A null safeZoneId makes org.json's put remove the key, so the body then has no
            // safe_zone_id at all.
            val body = JSONObject()
                .put("safe_zone_id", safeZoneId)
                .put("zone_type", zoneType)
                .put("label", label)
                .put("address", address)
                .put("lat", latitude)
                .put("lng", longitude)
                .put("radius_meters", radiusMeters)
            val response = call("/api/mobile/safe-zones", body.toString().toRequestBody(json), token)
            // The reply must contain a safe_zone object, or getJSONObject throws.
            parseSafeZone(response.getJSONObject("safe_zone"))
        }
    }

    suspend fun deleteSafeZone(token: String, safeZoneId: String): JSONObject =
        withContext(Dispatchers.IO) {
            // delete is blocking and not suspend, so it relies on this IO switch.
            delete("/api/mobile/safe-zones/$safeZoneId", token)
        }

    suspend fun sendStatusUpdate(
        token: String,
        eventId: String,
        status: String,
        comment: String? = null,
    ): JSONObject {
        return withContext(Dispatchers.IO) {
            // A null comment is sent as an empty string, so the key is always present.
            val body = JSONObject()
                .put("status", status)
                .put("comment", comment ?: "")
            call(
                "/api/mobile/events/$eventId/status-update",
                body.toString().toRequestBody(json),
                token,
            )
        }
    }

    suspend fun updateEmergencyContacts(
        token: String,
        deviceId: String,
        contacts: String,
    ): JSONObject {
        return withContext(Dispatchers.IO) {
            // contacts is sent as one string field; its format is not checked here.
            val body = JSONObject()
                .put("device_id", deviceId)
                .put("contacts", contacts)
            call(
                "/api/mobile/device/emergency-contacts",
                body.toString().toRequestBody(json),
                token,
            )
        }
    }

    suspend fun fetchWebRtcConfig(token: String, eventId: String): WebRtcConfig {
        return withContext(Dispatchers.IO) {
            val response = get("/api/mobile/events/$eventId/webrtc-config", token)
            val servers = mutableListOf<IceServerConfig>()
            // ice_servers is required; a missing array or a non-object entry throws JSONException.
            val iceServers = response.getJSONArray("ice_servers")
            for (index in 0 until iceServers.length()) {
                val server = iceServers.getJSONObject(index)
                servers.add(
                    IceServerConfig(
                        urls = parseUrls(server.get("urls")),
                        username = server.optNullableString("username"),
                        credential = server.optNullableString("credential"),
                    ),
                )
            }
            WebRtcConfig(
                eventId = response.getString("event_id"),
                websocketUrl = mobileWebSocketUrl(eventId, token),
                iceServers = servers,
            )
        }
    }

    suspend fun fetchEventStatus(token: String, eventId: String): MobileEventStatus {
        return withContext(Dispatchers.IO) {
            val response = get("/api/mobile/events/$eventId/status", token)
            // event_id is required; status falls back to UNKNOWN, and a blank or null
            // mobile_status becomes null.
            MobileEventStatus(
                eventId = response.getString("event_id"),
                status = response.optString("status", "UNKNOWN"),
                mobileStatus = response.optNullableString("mobile_status"),
                liveEnabled = response.optBoolean("live_enabled", false),
            )
        }
    }

    suspend fun logMobileSiaAttempt(
        token: String,
        eventId: String,
        kind: String,
        reason: String,
        result: MobileSiaSendResult,
    ): JSONObject {
        return withContext(Dispatchers.IO) {
            // Maps the SIA send result onto the body; a null status or error leaves that key out,
            // because org.json's put removes a key given null.
            val body = JSONObject()
                .put("kind", kind)
                .put("reason", reason)
                .put("success", result.acknowledged)
                .put("status", result.status)
                .put("message", result.error)
            call(
                "/api/mobile/events/$eventId/mobile-sia-attempt",
                body.toString().toRequestBody(json),
                token,
            )
        }
    }

    /** Records an event raised on the phone, such as a local escort arrival; true once the centre has it. */
    suspend fun sendClientEvent(
        mobileToken: String,
        eventType: String,
        title: String,
        message: String,
        alertType: String,
        escortSessionId: String? = null,
    ): Boolean {
        // Not wrapped in withContext because call already switches to IO; a null escortSessionId
        // leaves escort_session_id out of the body.
        val body = JSONObject()
            .put("event_type", eventType)
            .put("title", title)
            .put("message", message)
            .put("alert_type", alertType)
            .put("escort_session_id", escortSessionId)
        // runCatching turns every failure, network, HTTP or JSON parsing, into false instead of
        // letting it propagate.
        return runCatching { call("/api/mobile/client-events", body.toString().toRequestBody(json), mobileToken) }.isSuccess
    }

    fun mobileWebSocketUrl(eventId: String, token: String): String =
        baseUrl.trimEnd('/')
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://") +
            "/ws/mobile/events/$eventId?token=${URLEncoder.encode(token, StandardCharsets.UTF_8.name())}"

    // The request blocks, so it runs on the IO dispatcher whatever the caller's.
    internal suspend fun call(
        path: String,
        body: RequestBody,
        bearerToken: String? = null,
        method: String = "POST",
        timeoutMillis: Long? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The body is always attached, so method must be one OkHttp accepts with a body; POST is
        // the default.
        val requestBuilder = Request.Builder().url(baseUrl.trimEnd('/') + path).method(method, body)
        bearerToken?.let { requestBuilder.header("Authorization", "Bearer $it") }
        val call = client.newCall(requestBuilder.build())
        // Call.timeout sets one deadline for the whole call, connection and reading included, on
        // top of the client's per-phase limits.
        timeoutMillis?.let { call.timeout().timeout(it, TimeUnit.MILLISECONDS) }
        // use closes the response even when the status check or JSON parsing throws.
        call.execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The message keeps the server's body text next to the status code, so callers can
                // log why the request failed.
                throw IllegalStateException("HTTP ${response.code}: $text")
            }
            // An empty or non-object body, such as a 2xx reply with no content, makes JSONObject
            // throw JSONException.
            JSONObject(text)
        }
    }

    /**
     * Same status and parsing rules as call, for bodiless GET requests.
     */
    internal suspend fun get(path: String, bearerToken: String? = null): JSONObject = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder().url(baseUrl.trimEnd('/') + path).get()
        bearerToken?.let { requestBuilder.header("Authorization", "Bearer $it") }
        client.newCall(requestBuilder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code}: $text")
            }
            JSONObject(text)
        }
    }

    /**
     * Blocking and not suspend; callers must already be off the main thread, as deleteSafeZone is.
     */
    private fun delete(path: String, bearerToken: String? = null): JSONObject {
        val requestBuilder = Request.Builder().url(baseUrl.trimEnd('/') + path).delete()
        bearerToken?.let { requestBuilder.header("Authorization", "Bearer $it") }
        client.newCall(requestBuilder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code}: $text")
            }
            return JSONObject(text)
        }
    }

    /**
     * Example: an array of two strings gives both strings, while a single string gives a
     * one-element list.
     */
    private fun parseUrls(value: Any): List<String> {
        if (value is JSONArray) {
            return (0 until value.length()).map { value.getString(it) }
        }
        return listOf(value.toString())
    }

    /**
     * escort_session_id, event_id, status, destination_label, estimated_arrival_at and
     * safety_deadline_at are required and throw when missing; the other fields fall back to the
     * defaults shown.
     */
    internal fun parseEscort(response: JSONObject): EscortResult {
        return EscortResult(
            escortSessionId = response.getString("escort_session_id"),
            eventId = response.getString("event_id"),
            status = response.getString("status"),
            destinationType = response.optString("destination_type", "CUSTOM"),
            destinationLabel = response.getString("destination_label"),
            destinationAddress = response.optNullableString("destination_address"),
            destinationLat = response.optDouble("destination_lat"),
            destinationLng = response.optDouble("destination_lng"),
            distanceMeters = response.optInt("distance_meters", 0),
            estimatedDurationMinutes = response.optInt("estimated_duration_minutes", 0),
            safetyMarginMinutes = response.optInt("safety_margin_minutes", 10),
            estimatedArrivalAt = response.getString("estimated_arrival_at"),
            safetyDeadlineAt = response.getString("safety_deadline_at"),
            startedAt = response.optString("started_at"),
            remainingSeconds = response.optInt("remaining_seconds", 0),
            transportMode = response.optString("transport_mode", "AUTO_UNKNOWN"),
            riskScore = response.optInt("risk_score", 0),
            riskLevel = response.optString("risk_level", "NORMAL"),
            checkInRequired = response.optBoolean("check_in_required", false),
            centerClosedPendingSafety = response.optBoolean("center_closed_pending_safety", false),
            checkInRequestedAt = response.optNullableString("check_in_requested_at"),
            checkInRespondedAt = response.optNullableString("check_in_responded_at"),
        )
    }

    /**
     * status and sessionStatus both read the same status field; -1 marks a missing
     * remaining_seconds or risk_score.
     */
    private fun parseEscortHeartbeat(response: JSONObject): EscortHeartbeatResult {
        return EscortHeartbeatResult(
            status = response.optString("status", ""),
            sessionStatus = response.optString("status", ""),
            escortSessionId = response.optNullableString("escort_session_id"),
            remainingSeconds = response.optInt("remaining_seconds", -1),
            checkInRequired = response.optBoolean("check_in_required", false),
            transportMode = response.optString("transport_mode", ""),
            riskScore = response.optInt("risk_score", -1),
            riskLevel = response.optString("risk_level", ""),
        )
    }

    /**
     * Only id is required; canDelete defaults to the opposite of system_managed, so a
     * system-managed zone without can_delete cannot be deleted.
     */
    internal fun parseSafeZone(item: JSONObject): SafeZone {
        return SafeZone(
            id = item.getString("id"),
            zoneType = item.optString("zone_type", "OTHER"),
            label = item.optString("label", "Safe Zone"),
            address = item.optNullableString("address"),
            latitude = item.optDouble("lat"),
            longitude = item.optDouble("lng"),
            radiusMeters = item.optInt("radius_meters", 100),
            source = item.optString("source", "USER"),
            systemManaged = item.optBoolean("system_managed", false),
            canDelete = item.optBoolean("can_delete", !item.optBoolean("system_managed", false)),
        )
    }

    /**
     * isNull is checked first because optString on a JSON null would return the text null; blank
     * values also become null, so a single space gives null.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }
}
