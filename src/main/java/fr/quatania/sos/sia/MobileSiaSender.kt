/*
 * Builds SIA DC-09 "ADM-CID" alarm frames and sends them over TCP to up to two configured
 * receivers, returning a result that records every attempt. Each public sender chooses one rule
 * from the config and calls send, which builds the frame once and reuses it for every attempt.
 * buildFrame validates the hex fields, adds optional GPS and map-link fields, and wraps the
 * payload with a CRC and a length. sendFrame opens a new socket for each attempt, and
 * parseResponse turns the reply into ACK, NAK, DUH or UNKNOWN.
 */
package fr.quatania.sos.sia

import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MobileSiaSender {
    suspend fun sendSosFallback(
        config: MobileSiaConfig,
        sequence: Int,
        latitude: Double?,
        longitude: Double?,
    ): MobileSiaSendResult = send(config, sequence, config.sos, latitude, longitude)

    /**
     * Passes null coordinates, so a test frame never carries [G] or [V] fields.
     */
    suspend fun sendTest(
        config: MobileSiaConfig,
        sequence: Int,
    ): MobileSiaSendResult = send(config, sequence, config.test, null, null)

    suspend fun sendEscortHeartbeat(
        config: MobileSiaConfig,
        sequence: Int,
        latitude: Double?,
        longitude: Double?,
    ): MobileSiaSendResult = send(config, sequence, config.escortHeartbeat, latitude, longitude)

    suspend fun sendEscortTimeout(
        config: MobileSiaConfig,
        sequence: Int,
        latitude: Double?,
        longitude: Double?,
    ): MobileSiaSendResult = send(config, sequence, config.escortTimeout, latitude, longitude)

    suspend fun sendEscortCancel(
        config: MobileSiaConfig,
        sequence: Int,
        latitude: Double?,
        longitude: Double?,
    ): MobileSiaSendResult = send(config, sequence, config.escortCancel, latitude, longitude)

    /**
     * Builds the frame text without opening any connection, so the exact bytes that send would
     * transmit can be inspected.
     */
    fun buildTestFrame(
        config: MobileSiaConfig,
        sequence: Int,
    ): String {
        return buildFrame(config, sequence, config.test, null, null).frame
    }

    fun buildFrameForTest(
        config: MobileSiaConfig,
        sequence: Int,
        rule: MobileSiaRule,
        latitude: Double?,
        longitude: Double?,
    ): String = buildFrame(config, sequence, rule, latitude, longitude).frame

    private suspend fun send(
        config: MobileSiaConfig,
        sequence: Int,
        rule: MobileSiaRule,
        latitude: Double?,
        longitude: Double?,
    ): MobileSiaSendResult = withContext(Dispatchers.IO) {
        // A disabled config, missing account or invalid hex field throws IllegalArgumentException
        // to the caller rather than producing a FAILED result.
        require(config.enabled) { config.disabledReason ?: "Sender SIA mobile secours inactif" }
        val frame = buildFrame(config, sequence, rule, latitude, longitude)
        // Endpoints are tried in order, primary first, and an entry with a blank host or a port of
        // zero or less is dropped.
        val endpoints = listOf(
            SiaEndpoint("primary", config.primaryHost, config.primaryPort),
            SiaEndpoint("secondary", config.secondaryHost, config.secondaryPort),
        ).filter { it.host.isNotBlank() && it.port > 0 }
        require(endpoints.isNotEmpty()) { "Aucun recepteur SIA configure" }
        // Also used as the socket connect and read timeout; for example, 100 becomes 500 and
        // 120000 becomes 60000.
        val timeout = config.ackTimeoutMs.coerceIn(500, 60_000)
        var usedAttempts = 0
        var lastError: String? = null
        val attemptDetails = mutableListOf<MobileSiaAttemptDetail>()
        for (endpoint in endpoints) {
            // Each endpoint gets 1 to 10 attempts, so two endpoints with maxAttempts 3 allow at
            // most 6 attempts in total.
            for (attempt in 1..config.maxAttempts.coerceIn(1, 10)) {
                usedAttempts += 1
                try {
                    val response = sendFrame(endpoint, frame.frame, timeout)
                    val parsed = parseResponse(response)
                    // An UNKNOWN, NAK or DUH token is stored here, so a FAILED result may report a
                    // token instead of an exception message.
                    lastError = parsed
                    attemptDetails += MobileSiaAttemptDetail(endpoint.name, attempt, parsed, null)
                    // An UNKNOWN reply matches neither branch and the loop retries the same
                    // endpoint.
                    when (parsed) {
                        "ACK" -> return@withContext MobileSiaSendResult(
                            status = "ACK",
                            attempts = usedAttempts,
                            ackPayload = response,
                            error = null,
                            endpoint = endpoint.name,
                            receiverIp = endpoint.host,
                            receiverPort = endpoint.port,
                            account = config.account,
                            frame = frame.frame,
                            hasOsmUrl = frame.hasOsmUrl,
                            details = attemptDetails,
                        )
                        // A rejected frame is not retried on the same receiver; move on to the next one.
                        "NAK", "DUH" -> break
                    }
                } catch (e: Exception) {
                    // A connect or read timeout counts as a used attempt and the loop moves on to
                    // the next try.
                    lastError = e.message ?: e.javaClass.simpleName
                    attemptDetails += MobileSiaAttemptDetail(endpoint.name, attempt, null, lastError)
                }
            }
        }
        // Only reached after every endpoint has been tried, so the last attempt detail and the
        // last endpoint refer to the same receiver.
        MobileSiaSendResult(
            status = "FAILED",
            attempts = usedAttempts,
            ackPayload = null,
            error = lastError,
            endpoint = attemptDetails.lastOrNull()?.endpoint,
            receiverIp = endpoints.lastOrNull()?.host,
            receiverPort = endpoints.lastOrNull()?.port,
            account = config.account,
            frame = frame.frame,
            hasOsmUrl = frame.hasOsmUrl,
            details = attemptDetails,
        )
    }

    private fun sendFrame(endpoint: SiaEndpoint, frame: String, timeoutMs: Int): String {
        // Closing the socket after each attempt means one TCP connection per frame sent.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(endpoint.host, endpoint.port), timeoutMs)
            socket.soTimeout = timeoutMs
            socket.getOutputStream().write(frame.toByteArray(StandardCharsets.US_ASCII))
            socket.getOutputStream().flush()
            val buffer = ByteArray(4096)
            // Only one read is made, so the reply is whatever arrived first, up to 4096 bytes; end
            // of stream gives an empty string, which parses as UNKNOWN.
            val read = socket.getInputStream().read(buffer)
            return if (read <= 0) "" else String(buffer, 0, read, StandardCharsets.US_ASCII)
        }
    }

    private fun buildFrame(
        config: MobileSiaConfig,
        sequence: Int,
        rule: MobileSiaRule,
        latitude: Double?,
        longitude: Double?,
    ): SiaFrame {
        val account = requireHex(config.account, "Compte SIA client manquant")
        // A blank receiver omits the R field entirely; a non-hex value throws.
        val receiverField = normalizeHex(config.receiver, "")
            .takeIf { it.isNotBlank() }
        val prefix = normalizeHex(config.prefix.ifBlank { "0" }, "0").ifBlank { "0" }
        // Receiver "12" with prefix "3" gives "R12L3"; with no receiver it gives "L3".
        val routeHeader = buildString {
            receiverField?.let { append("R").append(it) }
            append("L").append(prefix)
        }
        // Only the first qualifier character is kept and blank becomes "1"; qualifier "1" with
        // code "120" gives the event "1120 00 000".
        val qualifier = rule.qualifier.take(1).ifBlank { "1" }
        val cid = qualifier + rule.code + " 00 000"
        // The link is added only when both coordinates are present and the rule enables includeV.
        val informativeUrl = osmUrl(latitude, longitude)?.takeIf { rule.includeV }
        val coordinates = buildString {
            if (latitude != null && longitude != null) {
                append("[G")
                // Locale.US keeps a dot as the decimal separator; 48.8566 becomes "48.856600".
                append(String.format(Locale.US, "%.6f", latitude))
                append(",")
                append(String.format(Locale.US, "%.6f", longitude))
                append("]")
            }
            if (!informativeUrl.isNullOrBlank()) {
                append("[V")
                // Brackets are percent-encoded so they cannot end the [V] field early.
                append(
                    informativeUrl
                        .replace("[", "%5B")
                        .replace("]", "%5D"),
                )
                append("]")
            }
        }
        val timestamp = if (config.includeTimestamp) dc09Timestamp() else ""
        // Sequence 7, route "L0" and account "1234" give "\"ADM-CID\"0007L0#1234[#1234|1120 00
        // 000]" followed by any coordinate and timestamp fields.
        val payload = "\"ADM-CID\"${formatSequence(sequence)}$routeHeader#$account[#$account|$cid]$coordinates$timestamp"
        return SiaFrame(frame = frameFromPayload(payload), hasOsmUrl = !informativeUrl.isNullOrBlank())
    }

    private fun frameFromPayload(payload: String): String {
        val bytes = payload.toByteArray(StandardCharsets.US_ASCII)
        val crc = crc16Arc(bytes)
        // The frame is LF, the 4-hex CRC of the payload, the 4-hex payload byte length, the
        // payload, then CR.
        return "\n${hex4(crc)}${hex4(bytes.size)}$payload\r"
    }

    /**
     * CRC-16/ARC: the reflected polynomial 0xA001 with an initial value of 0, processing the low
     * bit first.
     */
    private fun crc16Arc(bytes: ByteArray): Int {
        var crc = 0
        for (item in bytes) {
            crc = crc xor (item.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 0x0001 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
                crc = crc and 0xFFFF
            }
        }
        return crc and 0xFFFF
    }

    /**
     * Checks run in order: a bare token, then a quoted token, then the ASCII ACK control byte
     * 0x06; if a reply contains both a quoted ACK and a quoted NAK, ACK wins.
     */
    private fun parseResponse(raw: String): String {
        val normalized = raw.trim().uppercase(Locale.US)
        if (normalized in setOf("ACK", "NAK", "DUH")) return normalized
        if (raw.contains("\"ACK\"")) return "ACK"
        if (raw.contains("\"NAK\"")) return "NAK"
        if (raw.contains("\"DUH\"")) return "DUH"
        if (raw.contains('\u0006')) return "ACK"
        return "UNKNOWN"
    }

    /**
     * Unlike requireHex, a blank value returns the fallback instead of throwing.
     */
    private fun normalizeHex(value: String, fallback: String): String {
        val normalized = value.trim().uppercase(Locale.US)
        if (normalized.isBlank()) return fallback
        require(HEX_RE.matches(normalized)) { "Champ SIA hexadecimal invalide" }
        return normalized
    }

    private fun requireHex(value: String, errorMessage: String): String {
        val normalized = value.trim().uppercase(Locale.US)
        require(normalized.isNotBlank()) { errorMessage }
        require(HEX_RE.matches(normalized)) { "Champ SIA hexadecimal invalide" }
        return normalized
    }

    /**
     * Out-of-range values are clamped, not wrapped: 0 becomes "0001" and 12345 becomes "9999".
     */
    private fun formatSequence(value: Int): String = value.coerceIn(1, 9_999).toString().padStart(4, '0')

    /**
     * Masked to 16 bits, so a length above 65535 wraps.
     */
    private fun hex4(value: Int): String = String.format(Locale.US, "%04X", value and 0xFFFF)

    private fun dc09Timestamp(): String = TIMESTAMP_FORMATTER.format(Instant.now())

    private fun osmUrl(latitude: Double?, longitude: Double?): String? {
        if (latitude == null || longitude == null) return null
        val lat = String.format(Locale.US, "%.7f", latitude)
        val lon = String.format(Locale.US, "%.7f", longitude)
        return "https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=18/$lat/$lon"
    }

    private data class SiaEndpoint(
        val name: String,
        val host: String,
        val port: Int,
    )

    private data class SiaFrame(
        val frame: String,
        val hasOsmUrl: Boolean,
    )

    /**
     * Produces an underscore, then the time and the month-day-year date in Paris local time,
     * appended directly after the last bracket field.
     */
    private val TIMESTAMP_FORMATTER: DateTimeFormatter =
        DateTimeFormatter.ofPattern("'_'HH:mm:ss,MM-dd-yyyy").withZone(ZoneId.of("Europe/Paris"))

    /**
     * Only uppercase hex matches, so callers uppercase their input before matching.
     */
    private val HEX_RE = Regex("^[0-9A-F]+$")

}
