/*
 * Keeps one WebSocket open to a realtime endpoint and passes on updates that match one event and
 * escort session, reopening the socket with backoff after it closes or fails. OkHttp calls the
 * listener on its own threads, and each listener callback moves its work onto the injected
 * schedule function with zero delay. connect opens the socket, reconnect clears it and schedules
 * connect again through the shared retry runnable, and close stops all of it for good. The
 * extension functions turn the escort JSON into an EscortHeartbeatResult.
 */
package fr.quatania.sos.network

import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class EscortRealtimeConnection(
    private val url: String,
    private val eventId: String,
    private val escortSessionId: String,
    private val schedule: (Runnable, Long) -> Unit,
    private val cancelScheduled: (Runnable) -> Unit,
    private val onConnected: () -> Unit,
    private val onUpdate: (EscortHeartbeatResult) -> Unit,
    private val openSocket: (Request, WebSocketListener) -> WebSocket = { request, listener ->
        client.newWebSocket(request, listener)
    },
    private val jitterMillis: () -> Long = { Random.nextLong(0, 501) },
) {
    private var socket: WebSocket? = null
    private var retryAttempt = 0
    private var closed = false
    // One shared instance, so cancelScheduled can drop a pending reconnect by identity.
    private val retry = Runnable { connect() }

    fun connect() {
        // At most one live socket, and none after close.
        if (closed || socket != null) return
        cancelScheduled(retry)
        val opened = openSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                dispatch {
                    // The identity check drops messages from a socket that has since been replaced
                    // or cancelled.
                    if (closed || socket !== webSocket) return@dispatch
                    when (message.optString("type")) {
                        "connected" -> if (message.optString("event_id") == eventId) {
                            // A matching connected message resets the backoff, so the next failure
                            // waits about one second again.
                            retryAttempt = 0
                            onConnected()
                        }
                        "escort_update" -> if (message.optString("event_id") == eventId) {
                            val escort = message.optJSONObject("escort") ?: return@dispatch
                            if (escort.optString("escort_session_id") == escortSessionId) {
                                onUpdate(escort.toEscortHeartbeatResult())
                            }
                        }
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoing the server's close leads to onClosed, which triggers reconnect.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                reconnect(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                reconnect(webSocket)
            }
        })
        socket = opened
    }

    fun close() {
        closed = true
        cancelScheduled(retry)
        socket?.cancel()
        socket = null
    }

    private fun reconnect(failed: WebSocket) {
        dispatch {
            if (closed || socket !== failed) return@dispatch
            socket = null
            failed.cancel()
            // Attempt 0 waits 1000 ms and attempt 3 waits 8000 ms; attempt 4 and later give 16000
            // ms, capped to 15000 ms. Jitter then adds 0 to 500 ms.
            val delay = retryDelayMillis(retryAttempt++)
            schedule(retry, delay + jitterMillis())
        }
    }

    // How dispatched actions are ordered, and on which thread they run, depends on the injected
    // schedule.
    private fun dispatch(action: () -> Unit) = schedule(Runnable { action() }, 0)

    companion object {
        private val client by lazy {
            OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .build()
        }

        // Exponential backoff starting at one second, capped at 15 seconds.
        internal fun retryDelayMillis(attempt: Int): Long =
            (1_000L shl attempt.coerceIn(0, 4)).coerceAtMost(15_000L)
    }
}

/**
 * Missing fields fall back to the defaults shown, while events and status come from the caller,
 * not the JSON.
 */
fun JSONObject.toEscortHeartbeatResult(
    events: List<String> = emptyList(),
    status: String = "ok",
) = EscortHeartbeatResult(
    status = status,
    sessionStatus = optString("status", "ACTIVE"),
    remainingSeconds = optInt("remaining_seconds", 0),
    events = events,
    transportMode = optString("transport_mode", "AUTO_UNKNOWN"),
    riskScore = optInt("risk_score", 0),
    riskLevel = optString("risk_level", "NORMAL"),
    checkInRequired = optBoolean("check_in_required", false),
    checkInRequestedAt = optNullableString("check_in_requested_at"),
    checkInRespondedAt = optNullableString("check_in_responded_at"),
    escortSessionId = optNullableString("escort_session_id"),
)

/**
 * An explicit JSON null, a missing key and a blank string all give null.
 */
internal fun JSONObject.optNullableString(name: String) =
    if (isNull(name)) null else optString(name).takeIf(String::isNotBlank)
