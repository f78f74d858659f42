// Stand-in for the monitoring centre's backend (a server this machine cannot reach): okhttp's MockWebServer on a
// loopback port, serving the HTTP endpoints and the mobile WebSocket that the app's network code calls, with its
// state in memory, and an operator handle for tests and runs to act as the centre's operator.
package fr.quatania.sos.host

import java.io.Closeable
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToLong
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the monitoring centre's server: a MockWebServer on a loopback port whose dispatcher
 * passes each request, under this object's lock, to route. Route answers /health, activation and
 * address search without a token, then finds the device by a token from the Authorization header
 * or the token query parameter and dispatches on the path. Activation spends a code from
 * mintActivationCode and returns the token later calls need. Alerts, escorts, safe zones and
 * notifications live in the maps here. Operator changes them as the console would and pushes JSON
 * over each event's open WebSockets, whose incoming messages fill socketMessages.
 */
class CentreStandIn : Closeable {
    class Device(val id: String, val token: String, val phoneName: String) {
        var contacts: String? = null
        var photo: ByteArray? = null
        var appMode = "full"
        var externalButtonMode = "shelly"
        var beaconEnabled = true
        val telemetry = mutableListOf<JSONObject>()
    }

    class Event(val id: String, val deviceId: String, val type: String, val body: JSONObject) {
        var status = if (type == "SOS") "DECLENCHEE" else "AIDE_DEMANDEE"
        var liveEnabled = false
        val gps = mutableListOf<JSONObject>()
        val statusUpdates = mutableListOf<JSONObject>()
        val siaLog = mutableListOf<JSONObject>()
    }

    class Escort(val json: JSONObject, val deadlineAt: Instant) {
        val id: String get() = json.getString("escort_session_id")
        val eventId: String get() = json.getString("event_id")
        val pendingEvents = mutableListOf<String>()
        val heartbeats = mutableListOf<JSONObject>()
        var timeoutSent = false
    }

    class Place(val label: String, val lat: Double, val lng: Double)

    private val server = MockWebServer()
    val activationCodes = mutableMapOf<String, Boolean>()
    val devices = mutableMapOf<String, Device>()
    val events = linkedMapOf<String, Event>()
    val escorts = linkedMapOf<String, Escort>()
    val safeZones = linkedMapOf<String, JSONObject>()
    val notifications = linkedMapOf<String, JSONObject>()
    val clientEvents = mutableListOf<JSONObject>()
    val pendingSafety = mutableMapOf<String, JSONObject>()
    /** Messages each event's mobile WebSocket sent to the centre, in order. */
    val socketMessages: MutableList<JSONObject> = CopyOnWriteArrayList()
    private val sockets = mutableMapOf<String, MutableList<WebSocket>>()
    /** The mobile SIA settings the device config hands out; null leaves the SIA fallback off. */
    var mobileSia: JSONObject? = null
    var up = true
    val gazetteer = mutableListOf(
        Place("Gare d'Avignon Centre, 84000 Avignon", 43.9416, 4.8055),
        Place("Palais des Papes, Place du Palais, 84000 Avignon", 43.9507, 4.8075),
        Place("10 Rue de la République, 84000 Avignon", 43.9466, 4.8060),
        Place("Place de la République, 75003 Paris", 48.8674, 2.3636),
        Place("Gare de Lyon, 75012 Paris", 48.8443, 2.3744),
    )
    val operator = Operator()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@CentreStandIn) { route(request) }
        }
        server.start(java.net.InetAddress.getLoopbackAddress(), 0)
    }

    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    /** A new single-use activation code, and the payload a QR or a long-lived code carries for it. */
    @Synchronized
    fun mintActivationCode(): String = UUID.randomUUID().toString().take(8).uppercase(Locale.ROOT).also { activationCodes[it] = false }

    fun payloadFor(code: String): String = JSONObject().put("activation_code", code).put("api_base_url", baseUrl).toString()

    /**
     * Stops the server. MockWebServer gives each connection five seconds to end; on a loaded machine a connection the
     * phone still holds may need longer: it gets a second wait, then is left to the end of the test class's JVM.
     */
    override fun close() {
        repeat(2) { if (runCatching { server.shutdown() }.isSuccess) return }
    }

    private fun json(body: Any, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setHeader("Date", java.util.Date())
        .setBody(body.toString())

    private fun error(code: Int, message: String) = json(JSONObject().put("error", message), code)

    private fun route(request: RecordedRequest): MockResponse {
        if (!up) return error(503, "centre indisponible")
        val url = request.requestUrl!!
        val path = url.encodedPath
        val method = request.method!!
        val raw = request.body.readByteArray()
        val body = if (request.getHeader("Content-Type")?.startsWith("application/json") == true && raw.isNotEmpty()) {
            JSONObject(String(raw))
        } else {
            JSONObject()
        }
        when {
            path == "/health" -> return json(JSONObject().put("status", "ok"))
            path == "/api/mobile/activate" && method == "POST" -> return activate(body)
            path == "/api/mobile/addresses/search" -> return search(url.queryParameter("q").orEmpty(), url.queryParameter("lat"), url.queryParameter("lng"))
        }
        val token = (request.getHeader("Authorization") ?: url.queryParameter("token")?.let { "Bearer $it" })?.removePrefix("Bearer ")
        val device = devices.values.firstOrNull { it.token == token } ?: return error(401, "jeton invalide")
        if (path.startsWith("/ws/mobile/events/")) return webSocket(path.substringAfterLast('/'))
        val parts = path.removePrefix("/api/mobile/").split('/')
        return when (parts[0]) {
            "device" -> device(device, parts[1], body)
            "sos", "help" -> if (parts.size == 1) raise(device, if (parts[0] == "sos") "SOS" else "HELP_REQUEST", body) else help(parts[1], parts.getOrNull(2))
            "protection" -> json(JSONObject().put("protection", pendingSafety.remove(device.id) ?: JSONObject.NULL))
            "events" -> event(device, events[parts[1]] ?: return error(404, "evenement inconnu"), parts[2], method, body)
            "escort" -> escort(device, parts.getOrNull(1), parts.getOrNull(2), body)
            "safe-zones" -> safeZone(method, parts.getOrNull(1), body)
            "notifications" -> notification(parts.getOrNull(1), parts.getOrNull(2))
            "profile" -> photo(device, method, raw)
            "client-events" -> json(JSONObject().put("recorded", true)).also { clientEvents += body }
            else -> error(404, "inconnu")
        }
    }

    private fun activate(body: JSONObject): MockResponse {
        val code = body.optString("activation_code")
        if (activationCodes[code] != false) return error(400, "code d'activation invalide")
        activationCodes[code] = true
        val device = Device("dev-${devices.size + 1}", UUID.randomUUID().toString(), body.optString("phone_name"))
        devices[device.id] = device
        return json(JSONObject().put("device_id", device.id).put("token", device.token))
    }

    private fun device(device: Device, what: String, body: JSONObject): MockResponse = when (what) {
        "config" -> json(
            JSONObject().put("beacon_enabled", device.beaconEnabled).put("external_button_mode", device.externalButtonMode)
                .put("mobile_app_mode", device.appMode).put("mobile_sia", mobileSia ?: JSONObject.NULL),
        )
        "telemetry" -> json(JSONObject().put("status", "ok")).also { device.telemetry += body }
        "dissociate" -> json(JSONObject().put("status", "ok")).also { devices.remove(device.id) }
        "contacts" -> json(JSONObject().put("status", "ok")).also { device.contacts = body.getString("emergency_contacts") }
        else -> error(404, "inconnu")
    }

    private fun raise(device: Device, type: String, body: JSONObject): MockResponse {
        val event = Event("evt-${events.size + 1}", device.id, type, body)
        events[event.id] = event
        pendingSafety.remove(device.id)
        return json(JSONObject().put("event_id", event.id).put("dashboard_url", "$baseUrl/dashboard/${event.id}").put("status", event.status))
    }

    private fun help(eventId: String, action: String?): MockResponse {
        val event = events[eventId] ?: return error(404, "demande inconnue")
        if (action == "cancel") event.status = "CANCELLED"
        return json(JSONObject().put("event_id", event.id).put("status", event.status).put("live_enabled", event.liveEnabled))
    }

    private fun event(device: Device, event: Event, what: String, method: String, body: JSONObject): MockResponse = when (what) {
        "gps" -> json(JSONObject().put("event_id", event.id).put("status", if (event.status in PURGED) event.status else "ok")).also { event.gps += body }
        "status" -> json(JSONObject().put("event_id", event.id).put("status", event.status).put("mobile_status", JSONObject.NULL).put("live_enabled", event.liveEnabled))
        "status-update" -> json(JSONObject().put("status", "ok")).also { event.statusUpdates += body }
        "mobile-sia" -> json(JSONObject().put("status", "ok")).also { event.siaLog += body }
        "webrtc-config" -> json(
            JSONObject().put("event_id", event.id)
                .put("ice_servers", JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:127.0.0.1:${server.port}")))),
        )
        "map-context" -> mapContext(event)
        else -> error(404, "inconnu")
    }

    private fun escortJson(escort: Escort): JSONObject {
        val remaining = (escort.deadlineAt.epochSecond - Instant.now().epochSecond).coerceAtLeast(0)
        return escort.json.put("remaining_seconds", remaining)
    }

    private fun escort(device: Device, id: String?, action: String?, body: JSONObject): MockResponse {
        if (id == "start") return startEscort(device, body)
        if (id == "active") {
            val active = escorts.values.lastOrNull { it.json.getString("status") == "ACTIVE" && events[it.eventId]?.deviceId == device.id }
            return json(JSONObject().put("escort", active?.let(::escortJson) ?: JSONObject.NULL))
        }
        val escort = escorts[id] ?: return error(404, "escorte inconnue")
        val answerEvents = mutableListOf<String>()
        var silentPanic = false
        when (action) {
            "heartbeat" -> {
                escort.heartbeats += body
                if (!escort.timeoutSent && escort.json.getString("status") == "ACTIVE" && !Instant.now().isBefore(escort.deadlineAt)) {
                    escort.timeoutSent = true
                    escort.pendingEvents += "ESCORT_TIMEOUT"
                }
            }
            "check-in" -> {
                escort.json.put("check_in_required", false).put("check_in_responded_at", Instant.now().toString())
                if (body.optBoolean("needs_help")) {
                    events[escort.eventId]?.status = "HELP_REQUESTED"
                    answerEvents += "CHECK_IN_HELP"
                }
            }
            "complete" -> {
                silentPanic = body.optBoolean("duress")
                escort.json.put("status", "CLOSED")
                events[escort.eventId]?.status = if (silentPanic) "SILENT_ALARM" else "SAFE_RETURN"
            }
            else -> return error(404, "inconnu")
        }
        answerEvents += escort.pendingEvents
        escort.pendingEvents.clear()
        val status = if (action == "complete") (if (silentPanic) "SILENT_ALARM" else "SAFE_RETURN") else "ok"
        return json(
            JSONObject().put("status", status).put("silent_panic", silentPanic)
                .put("events", JSONArray(answerEvents)).put("escort", escortJson(escort)),
        )
    }

    private fun startEscort(device: Device, body: JSONObject): MockResponse {
        val event = Event("evt-${events.size + 1}", device.id, "ESCORT", body).also { it.status = "ESCORT_ACTIVE" }
        events[event.id] = event
        val distance = distanceMeters(body.optDouble("start_lat"), body.optDouble("start_lng"), body.optDouble("destination_lat"), body.optDouble("destination_lng"))
        // Walking pace, 80 m a minute, unless the app gave its own estimate.
        val duration = body.optInt("estimated_duration_minutes", maxOf(1, (distance / 80).roundToLong().toInt()))
        val margin = body.optInt("safety_margin_minutes", 10)
        val now = Instant.now()
        val deadline = now.plusSeconds((duration + margin) * 60L)
        val json = JSONObject()
            .put("escort_session_id", "esc-${escorts.size + 1}").put("event_id", event.id).put("status", "ACTIVE")
            .put("destination_type", body.optString("destination_type", "CUSTOM"))
            .put("destination_label", body.optString("destination_label"))
            .put("destination_address", body.opt("destination_address") ?: JSONObject.NULL)
            .put("destination_lat", body.optDouble("destination_lat")).put("destination_lng", body.optDouble("destination_lng"))
            .put("start_lat", body.optDouble("start_lat")).put("start_lng", body.optDouble("start_lng"))
            .put("distance_meters", distance.roundToLong()).put("estimated_duration_minutes", duration)
            .put("safety_margin_minutes", margin).put("estimated_arrival_at", now.plusSeconds(duration * 60L).toString())
            .put("safety_deadline_at", deadline.toString()).put("started_at", now.toString())
            .put("transport_mode", "WALKING").put("risk_score", 10).put("risk_level", "NORMAL")
            .put("check_in_required", false).put("center_closed_pending_safety", false)
        val escort = Escort(json, deadline)
        escorts[escort.id] = escort
        return json(escortJson(escort))
    }

    private fun mapContext(event: Event): MockResponse {
        val escort = escorts.values.firstOrNull { it.eventId == event.id } ?: return error(404, "pas d'escorte")
        val route = listOf(
            escort.json.getDouble("start_lat") to escort.json.getDouble("start_lng"),
            escort.json.getDouble("destination_lat") to escort.json.getDouble("destination_lng"),
        )
        val zones = JSONArray()
        safeZones.values.forEach {
            zones.put(
                JSONObject().put("kind", "safe").put("id", it.getString("id")).put("label", it.getString("label"))
                    .put("lat", it.getDouble("lat")).put("lng", it.getDouble("lng")).put("radius_meters", it.getInt("radius_meters")),
            )
        }
        return json(
            JSONObject().put("event_id", event.id).put("zones", zones).put("zones_truncated", false)
                .put("escort", JSONObject().put("route_polyline", encodePolyline6(route)).put("route", JSONObject().put("route_profile", "foot"))),
        )
    }

    private fun safeZone(method: String, id: String?, body: JSONObject): MockResponse = when (method) {
        "GET" -> json(JSONObject().put("safe_zones", JSONArray(safeZones.values)))
        "DELETE" -> json(JSONObject().put("deleted", safeZones.remove(id) != null))
        else -> if (id != null && id !in safeZones) {
            error(404, "zone inconnue")
        } else {
            val zone = JSONObject(body.toString()).put("id", id ?: "zone-${UUID.randomUUID().toString().take(8)}")
                .put("source", "USER").put("system_managed", false).put("can_delete", true)
            safeZones[zone.getString("id")] = zone
            json(JSONObject().put("safe_zone", zone))
        }
    }

    private fun notification(id: String?, action: String?): MockResponse {
        if (id == null) return json(JSONObject().put("notifications", JSONArray(notifications.values.filter { !it.optBoolean("archived") })))
        val item = notifications[id] ?: return error(404, "notification inconnue")
        when (action) {
            "read" -> item.put("read_at", Instant.now().toString())
            "archive" -> item.put("archived", true)
        }
        return json(JSONObject().put("status", "ok"))
    }

    private fun photo(device: Device, method: String, raw: ByteArray): MockResponse = when (method) {
        "PUT" -> json(JSONObject().put("status", "ok")).also { device.photo = raw }
        "DELETE" -> json(JSONObject().put("status", "ok")).also { device.photo = null }
        else -> device.photo?.let { MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(it)) }
            ?: error(404, "aucune photo")
    }

    /** Places whose label holds every word of the query, nearest first when a position is given. */
    private fun search(query: String, lat: String?, lng: String?): MockResponse {
        val words = query.lowercase(Locale.FRENCH).split(' ').filter { it.isNotBlank() }
        val from = lat?.toDoubleOrNull()?.let { la -> lng?.toDoubleOrNull()?.let { la to it } }
        val found = gazetteer.filter { place -> words.isNotEmpty() && words.all { place.label.lowercase(Locale.FRENCH).contains(it) } }
            .sortedBy { place -> from?.let { distanceMeters(it.first, it.second, place.lat, place.lng) } ?: 0.0 }
            .take(5)
        val suggestions = JSONArray()
        found.forEach { suggestions.put(JSONObject().put("id", it.label.hashCode().toString()).put("label", it.label).put("address", it.label).put("lat", it.lat).put("lng", it.lng)) }
        return json(JSONObject().put("suggestions", suggestions))
    }

    private fun webSocket(eventId: String): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@CentreStandIn) { sockets.getOrPut(eventId) { mutableListOf() } += webSocket }
            webSocket.send(JSONObject().put("type", "connected").put("event_id", eventId).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            socketMessages += JSONObject(text).put("event_id_of_socket", eventId)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@CentreStandIn) { sockets[eventId]?.remove(webSocket) }
            webSocket.close(code, reason)
        }
    })

    /** What the centre's operator can do from the console. */
    inner class Operator {
        /** Sends a message on every mobile WebSocket open for the event; the number of sockets reached. */
        fun push(eventId: String, message: JSONObject): Int = synchronized(this@CentreStandIn) {
            sockets[eventId].orEmpty().count { it.send(message.toString()) }
        }

        fun open(eventId: String) = synchronized(this@CentreStandIn) {
            events.getValue(eventId).apply { status = "OPERATOR_OPENED"; liveEnabled = true }
        }

        fun close(eventId: String) = synchronized(this@CentreStandIn) {
            events.getValue(eventId).status = "CLOSED"
        }

        /** Ends an alert from the console: the phone is asked to confirm the user's safety. */
        fun purge(eventId: String) = synchronized(this@CentreStandIn) {
            val event = events.getValue(eventId)
            event.status = "ADMIN_PURGED"
            pendingSafety[event.deviceId] = JSONObject().put("event_id", event.id).put("event_type", event.type)
            escorts.values.filter { it.eventId == eventId }.forEach { it.pendingEvents += "ADMIN_PURGED" }
        }

        fun notify(title: String, message: String, level: String = "INFO"): String = synchronized(this@CentreStandIn) {
            val id = "notif-${notifications.size + 1}"
            notifications[id] = JSONObject().put("id", id).put("title", title).put("message", message).put("level", level)
                .put("created_by", "Opérateur").put("created_at", Instant.now().toString()).put("read_at", JSONObject.NULL)
            id
        }

        fun requestCheckIn(escortSessionId: String) = synchronized(this@CentreStandIn) {
            escorts.getValue(escortSessionId).json.put("check_in_required", true)
                .put("check_in_requested_at", Instant.now().toString()).put("check_in_responded_at", JSONObject.NULL)
        }

        /** Joins the live view: the phone answers with its WebRTC offer. */
        fun viewLive(eventId: String) = push(eventId, JSONObject().put("type", "viewer-ready"))

        /**
         * Answers the last offer the phone sent for the event: the operator takes every media
         * section, and sends audio back.
         */
        fun answerOffer(eventId: String): Int {
            val offer = synchronized(socketMessages) {
                socketMessages.last { it.optString("type") == "webrtc-offer" && it.optString("event_id_of_socket") == eventId }
            }.getString("sdp")
            val answer = StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            offer.split("\r\n").filter { it.startsWith("m=") || it.startsWith("a=mid:") }.forEach { line ->
                answer.append(line).append("\r\n")
                if (line.startsWith("a=mid:")) {
                    val audio = answer.lastIndexOf("m=audio") > answer.lastIndexOf("m=video")
                    answer.append(if (audio) "a=sendrecv\r\na=msid:operator operator-audio\r\n" else "a=recvonly\r\n")
                }
            }
            return push(eventId, JSONObject().put("type", "webrtc-answer").put("sdp", answer.toString()))
        }

        /** Closes a help request from the console and tells the phone. */
        fun closeHelpRequest(eventId: String): Int {
            close(eventId)
            return push(eventId, JSONObject().put("type", "status").put("status", "CLOSED"))
        }

        fun openChat(eventId: String) = push(eventId, JSONObject().put("type", "chat-open"))

        fun say(eventId: String, text: String) = push(
            eventId,
            JSONObject().put("type", "chat-message").put("message_id", UUID.randomUUID().toString()).put("sender", "operator")
                .put("text", text).put("sent_at", Instant.now().toString()),
        )

        fun askCanSpeak(eventId: String, requestId: String) =
            push(eventId, JSONObject().put("type", "can-speak-request").put("request_id", requestId))

        /** Pushes the escort's current state to the phone over the WebSocket. */
        fun pushEscortUpdate(escortSessionId: String): Int {
            val escort = synchronized(this@CentreStandIn) { escorts.getValue(escortSessionId) }
            return push(escort.eventId, JSONObject().put("type", "escort_update").put("event_id", escort.eventId).put("escort", escortJson(escort)))
        }
    }

    companion object {
        private val PURGED = setOf("ADMIN_PURGED", "CENTER_CLOSED_PENDING_SAFETY")

        fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val x = Math.toRadians(lng2 - lng1) * cos(Math.toRadians((lat1 + lat2) / 2))
            return hypot(x, Math.toRadians(lat2 - lat1)) * 6_371_008.8
        }

        /** Google's encoded polyline at 1e-6 precision. */
        fun encodePolyline6(points: List<Pair<Double, Double>>): String {
            val out = StringBuilder()
            var lastLat = 0L
            var lastLng = 0L
            for ((lat, lng) in points) {
                val la = (lat * 1e6).roundToLong()
                val ln = (lng * 1e6).roundToLong()
                for (delta in longArrayOf(la - lastLat, ln - lastLng)) {
                    var value = if (delta < 0) (delta shl 1).inv() else delta shl 1
                    while (value >= 0x20) {
                        out.append(((0x20 or (value and 0x1f).toInt()) + 63).toChar())
                        value = value shr 5
                    }
                    out.append((value + 63).toInt().toChar())
                }
                lastLat = la
                lastLng = ln
            }
            return out.toString()
        }
    }
}
