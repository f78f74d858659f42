/*
 * Sends one gRPC unary call as an HTTP POST through OkHttp and returns the first unframed message
 * of the reply. unary moves to the IO dispatcher and takes either session or device headers from
 * AjaxSessionManager. It frames the payload with AjaxProto before sending. HTTP failures, a
 * non-zero grpc-status and IOExceptions all become AjaxBridgeException with a status. A single
 * OkHttpClient is built per instance and reused for every call.
 */
package fr.quatania.sos.ajaxbridge

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AjaxGrpcClient(
    private val sessionManager: AjaxSessionManager,
    private val host: String = "mobile-gw.prod.ajax.systems"
) {
    private val grpcMediaType = "application/grpc".toMediaType()

    // Runs and tests point the gateway at a stand-in on this machine with the system property
    // ajax.gateway.url (e.g. http://127.0.0.1:<port>); the fixed host stays the default.
    private val baseUrl = System.getProperty("ajax.gateway.url") ?: "https://$host"

    // HTTP/2 en priorite, HTTP/1.1 en repli.
    private val client = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * methodPath is appended unchanged to baseUrl, so it must begin with a slash, as in
     * /package.Service/method.
     */
    suspend fun unary(methodPath: String, requestPayload: ByteArray, authenticated: Boolean): ByteArray = withContext(Dispatchers.IO) {
        // authenticated picks callMetadata, otherwise deviceMetadata. These pairs are applied
        // last, so they replace any fixed header of the same name.
        val headers = if (authenticated) sessionManager.callMetadata() else sessionManager.deviceMetadata()
        val request = Request.Builder()
            .url("$baseUrl$methodPath")
            .post(AjaxProto.frame(requestPayload).toRequestBody(grpcMediaType))
            .header("Content-Type", "application/grpc")
            .header("TE", "trailers")
            .header("grpc-encoding", "identity")
            .header("user-agent", "SafeReturn AjaxBridge/3.30")
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val bodyBytes = response.body?.bytes() ?: byteArrayOf()
                // The body is read first because trailers are only available once it has been
                // consumed. grpc-status comes as a header in a trailers-only reply and otherwise
                // in trailers; runCatching turns a trailers() failure into null.
                val status = response.header("grpc-status") ?: runCatching { response.trailers()["grpc-status"] }.getOrNull()
                if (!response.isSuccessful) {
                    throw AjaxBridgeException(AjaxPanicStatus.NETWORK_UNAVAILABLE, "HTTP ${response.code}")
                }
                // A missing status counts as success. Any value other than "0" fails with
                // grpc-message, or with the code itself when no message is present.
                if (status != null && status != "0") {
                    throw AjaxBridgeException(AjaxPanicStatus.ERROR, response.header("grpc-message") ?: runCatching { response.trailers()["grpc-message"] }.getOrNull() ?: "grpc-status $status")
                }
                // Only the first unframed message is kept, and an empty array is returned when
                // there is none.
                AjaxProto.unframe(bodyBytes).firstOrNull() ?: byteArrayOf()
            }
        } catch (e: IOException) {
            // Timeouts and connection errors reach here as IOException and are reported as
            // NETWORK_UNAVAILABLE.
            throw AjaxBridgeException(AjaxPanicStatus.NETWORK_UNAVAILABLE, e.message ?: "Reseau indisponible")
        }
    }
}
