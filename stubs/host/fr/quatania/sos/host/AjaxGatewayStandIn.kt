// Stand-in for the Ajax cloud's mobile gateway (a server this machine cannot reach): okhttp's MockWebServer on a
// loopback port, serving the four gRPC methods the app's AjaxGrpcClient calls (password and TOTP login, the user's
// spaces, the panic button), framed as that client frames them (a flag byte, a 4-byte length, the protobuf message;
// grpc-status in the headers). Accounts, sessions, spaces and the panics received are kept in memory. It points the
// app at itself through the system property ajax.gateway.url, cleared again on close.
package fr.quatania.sos.host

import fr.quatania.sos.ajaxbridge.AjaxProto
import fr.quatania.sos.ajaxbridge.ProtoField
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class AjaxGatewayStandIn : Closeable {
    class Space(val id: String, val name: String, val hubId: String, var panicAllowed: Boolean = true)
    class Account(val email: String, val password: String, val totp: String?, val userId: String) {
        val spaces = mutableListOf<Space>()
    }
    data class Panic(val email: String, val spaceId: String, val latitude: Double?, val longitude: Double?)

    val accounts = Collections.synchronizedMap(mutableMapOf<String, Account>())
    val sessions = Collections.synchronizedMap(mutableMapOf<String, Account>())
    private val totpRequests = Collections.synchronizedMap(mutableMapOf<String, Account>())
    val panics: MutableList<Panic> = CopyOnWriteArrayList()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(java.net.InetAddress.getLoopbackAddress(), 0)
        System.setProperty(PROPERTY, server.url("/").toString().trimEnd('/'))
    }

    fun addAccount(email: String, password: String, totp: String? = null) =
        Account(email, password, totp, UUID.randomUUID().toString().replace("-", "").take(8)).also { accounts[email] = it }

    override fun close() {
        System.clearProperty(PROPERTY)
        server.shutdown()
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val body = request.body.readByteArray()
        if (request.getHeader("Content-Type") != "application/grpc" || body.size < 5) return status(3, "bad frame")
        val fields = AjaxProto.parse(body.copyOfRange(5, 5 + ByteBuffer.wrap(body, 1, 4).int))
        val method = request.path.orEmpty().substringAfterLast('.')
        if (method == "LoginByPasswordService/execute") return loginByPassword(fields)
        if (method == "LoginByTotpService/execute") return loginByTotp(fields)
        val account = sessions[request.getHeader("client-session-token")] ?: return status(16, "session inconnue")
        return when (method) {
            "FindUserSpacesWithPaginationService/execute" -> listSpaces(account, fields)
            "SpaceService/pressPanicButton" -> pressPanic(account, fields)
            else -> status(12, "methode inconnue")
        }
    }

    /** Answers with a session, a TOTP request (field 2.2) or the refusal "bad credentials" (field 2.5). */
    private fun loginByPassword(fields: List<ProtoField>): MockResponse {
        val account = accounts[AjaxProto.string(fields, 1)]
        if (account == null || AjaxProto.string(fields, 2) != sha256(account.password)) return reply(failure(5))
        if (account.totp == null) return reply(session(account))
        val requestId = UUID.randomUUID().toString()
        totpRequests[requestId] = account
        return reply(AjaxProto.messageField(2, AjaxProto.messageField(2, AjaxProto.stringField(1, requestId))))
    }

    /** A TOTP login answers its request (field 4) with the account's code (field 3); a wrong code is field 2.4. */
    private fun loginByTotp(fields: List<ProtoField>): MockResponse {
        val account = totpRequests[AjaxProto.string(fields, 4)]?.takeIf { it.email == AjaxProto.string(fields, 1) } ?: return reply(failure(1))
        if (AjaxProto.string(fields, 3) != account.totp) return reply(failure(4))
        totpRequests.values.remove(account)
        return reply(session(account))
    }

    /** One page of the account's spaces, as many as field 1 asks: id (1), settings with the name (2.1), hub (999). */
    private fun listSpaces(account: Account, fields: List<ProtoField>): MockResponse {
        val page = account.spaces.take(fields.firstOrNull { it.number == 1 && it.wireType == 0 }?.longValue?.toInt() ?: 0)
        return reply(AjaxProto.messageField(1, AjaxProto.message(*page.map { space ->
            AjaxProto.messageField(1, AjaxProto.message(AjaxProto.stringField(1, space.id), AjaxProto.messageField(2, AjaxProto.stringField(1, space.name)), AjaxProto.stringField(999, space.hubId)))
        }.toTypedArray())))
    }

    /** Field 1 names the space, field 2 the optional position; an unknown space is error 3, a refused one error 2. */
    private fun pressPanic(account: Account, fields: List<ProtoField>): MockResponse {
        val spaceId = AjaxProto.bytes(fields, 1)?.let { AjaxProto.string(AjaxProto.parse(it), 1) }
        val space = account.spaces.firstOrNull { it.id == spaceId } ?: return reply(failure(3))
        if (!space.panicAllowed) return reply(failure(2))
        val position = AjaxProto.bytes(fields, 2)?.let(AjaxProto::parse).orEmpty()
        fun coordinate(number: Int) = position.firstOrNull { it.number == number && it.wireType == 1 }
            ?.let { ByteBuffer.wrap(it.bytes).order(ByteOrder.LITTLE_ENDIAN).double }
        panics += Panic(account.email, space.id, coordinate(1), coordinate(2))
        return reply(AjaxProto.messageField(1, byteArrayOf()))
    }

    private fun session(account: Account): ByteArray {
        val token = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
        sessions[token.joinToString("") { "%02x".format(it.toInt() and 0xff) }] = account
        return AjaxProto.messageField(1, AjaxProto.message(AjaxProto.bytesField(1, token), AjaxProto.messageField(2, AjaxProto.stringField(1, account.userId))))
    }

    private fun failure(number: Int) = AjaxProto.messageField(2, AjaxProto.messageField(number, byteArrayOf()))

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun reply(message: ByteArray) = MockResponse().setHeader("Content-Type", "application/grpc").setHeader("grpc-status", "0")
        .setBody(Buffer().writeByte(0).writeInt(message.size).write(message))

    private fun status(code: Int, message: String) =
        MockResponse().setHeader("Content-Type", "application/grpc").setHeader("grpc-status", code).setHeader("grpc-message", message)

    companion object {
        const val PROPERTY = "ajax.gateway.url"
    }
}
