// Stand-in for an alarm receiving centre's SIA DC-09 receiver (a device on the alarm network): a loopback TCP
// listener that reads each frame, checks its length and CRC, records the event and answers ACK, NAK or DUH.
package fr.quatania.sos.host

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class SiaReceiverStandIn(
    /** Accounts this receiver serves; a frame for another account is refused with NAK. */
    val accounts: Set<String>,
    private val receiverNumber: String = "",
) : Closeable {
    data class Received(val sequence: String, val account: String, val qualifier: String, val code: String, val data: String)

    /** Frames that were acknowledged, in order. */
    val received: MutableList<Received> = CopyOnWriteArrayList()
    /** Every answer sent ("ACK", "NAK", "DUH"), in order; a silent receiver sends none. */
    val answers: MutableList<String> = CopyOnWriteArrayList()
    /** A hung receiver: it accepts connections and reads frames but never answers. */
    @Volatile var silent = false

    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val host: String = "127.0.0.1"
    val port: Int = server.localPort

    init {
        thread(isDaemon = true, name = "sia-receiver-$port") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: SocketException) { break }
                thread(isDaemon = true) { socket.use(::serve) }
            }
        }
    }

    private fun serve(socket: Socket) {
        val buffer = ByteArray(4096)
        val read = socket.getInputStream().read(buffer)
        if (read <= 0) return
        val answer = answer(String(buffer, 0, read, StandardCharsets.US_ASCII))
        if (silent) {
            Thread.sleep(60_000)
            return
        }
        answers += answer.substringAfter('"').substringBefore('"')
        socket.getOutputStream().write(answer.toByteArray(StandardCharsets.US_ASCII))
        socket.getOutputStream().flush()
    }

    /** LF, CRC (4 hex), length (4 hex), payload, CR, as DC-09 frames both ways. */
    private fun answer(frame: String): String {
        val body = frame.trimStart('\n').trimEnd('\r')
        if (body.length < 8) return reply("NAK", "0000", "")
        val payload = body.substring(8)
        val bytes = payload.toByteArray(StandardCharsets.US_ASCII)
        if (body.substring(0, 4).toIntOrNull(16) != crc16(bytes) || body.substring(4, 8).toIntOrNull(16) != bytes.size) {
            return reply("NAK", "0000", "")
        }
        val match = FRAME.matchEntire(payload) ?: return reply("DUH", "0000", "")
        val (id, sequence, account, data) = match.destructured
        if (id != "ADM-CID") return reply("DUH", sequence, account)
        val event = EVENT.find(data) ?: return reply("DUH", sequence, account)
        if (account !in accounts || event.groupValues[1] != account) return reply("NAK", sequence, account)
        received += Received(sequence, account, event.groupValues[2], event.groupValues[3], data)
        return reply("ACK", sequence, account)
    }

    private fun reply(kind: String, sequence: String, account: String): String {
        val receiver = if (receiverNumber.isBlank()) "" else "R$receiverNumber"
        val payload = "\"$kind\"$sequence${receiver}L0#$account[]"
        val bytes = payload.toByteArray(StandardCharsets.US_ASCII)
        return "\n" + String.format(Locale.US, "%04X%04X", crc16(bytes), bytes.size) + payload + "\r"
    }

    override fun close() = server.close()

    companion object {
        // "ID"seq[Rrcvr]Lpref#acct[data]...
        private val FRAME = Regex("\"([A-Z0-9-]+)\"(\\d{4})(?:R[0-9A-F]+)?L[0-9A-F]+#([0-9A-F]+)(\\[.*)")
        // [#acct|Qeee gg zzz]: event qualifier, code, group and zone
        private val EVENT = Regex("^\\[#([0-9A-F]+)\\|(\\d)(\\d{3}) \\d{2} \\d{3}]")

        /** CRC-16/ARC over the payload, as DC-09 asks. */
        fun crc16(bytes: ByteArray): Int {
            var crc = 0
            for (byte in bytes) {
                crc = crc xor (byte.toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
            }
            return crc and 0xFFFF
        }
    }
}
