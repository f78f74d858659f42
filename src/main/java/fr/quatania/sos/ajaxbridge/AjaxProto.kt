/*
 * Builds and reads Protocol Buffers wire-format bytes by hand, with no shared state. Each field
 * encoder returns a tag plus its encoded value; message joins them, and frame adds a 5-byte length
 * prefix. On the way back, unframe splits a body into payloads, parse turns a payload into
 * ProtoField entries, and bytes, strings and string look fields up by number.
 */
package fr.quatania.sos.ajaxbridge

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

object AjaxProto {
    /**
     * Fields are joined in argument order, and the empty arrays that stringField returns for
     * absent values add nothing.
     */
    fun message(vararg fields: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        fields.forEach(output::write)
        return output.toByteArray()
    }

    /**
     * A null or empty string gives zero bytes, so the field is left out entirely instead of being
     * sent with length 0.
     */
    fun stringField(number: Int, value: String?): ByteArray =
        if (value.isNullOrEmpty()) ByteArray(0) else bytesField(number, value.toByteArray(Charsets.UTF_8))

    /**
     * Wire type 2 is tag, varint length, then the raw bytes; for example, field 1 holding "ab"
     * encodes as 0x0A 0x02 0x61 0x62.
     */
    fun bytesField(number: Int, value: ByteArray): ByteArray =
        tag(number, 2) + varint(value.size.toLong()) + value

    /**
     * A negative Int is sign-extended to Long, so it takes the full 10-byte varint.
     */
    fun intField(number: Int, value: Int): ByteArray =
        tag(number, 0) + varint(value.toLong())

    fun uint64Field(number: Int, value: Long): ByteArray =
        tag(number, 0) + varint(value)

    /**
     * Wire type 1 carries exactly 8 bytes, the IEEE 754 double in little-endian order.
     */
    fun doubleField(number: Int, value: Double): ByteArray {
        val bytes = ByteBuffer.allocate(Double.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putDouble(value)
            .array()
        return tag(number, 1) + bytes
    }

    fun messageField(number: Int, payload: ByteArray): ByteArray = bytesField(number, payload)

    // Frame layout: one flag byte, a 4-byte big-endian length, then the payload.
    fun frame(payload: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        // The flag byte is always written as 0.
        output.write(0)
        // ByteBuffer defaults to big-endian, so a 300-byte payload gets the length bytes 00 00 01
        // 2C.
        output.write(ByteBuffer.allocate(4).putInt(payload.size).array())
        output.write(payload)
        return output.toByteArray()
    }

    /**
     * The flag byte of each frame is never inspected. Decoding stops quietly at a short header, a
     * negative length or a frame running past the end, and returns the frames read up to that
     * point.
     */
    fun unframe(body: ByteArray): List<ByteArray> {
        val messages = mutableListOf<ByteArray>()
        var index = 0
        while (index + 5 <= body.size) {
            val length = ByteBuffer.wrap(body, index + 1, 4).int
            // The length is negative when its top bit is set, which means a stated length of 2^31
            // or more.
            if (length < 0) break
            val start = index + 5
            val end = start + length
            if (end > body.size) break
            messages += body.copyOfRange(start, end)
            index = end
        }
        return messages
    }

    // Stops at the first truncated field or unsupported wire type.
    fun parse(payload: ByteArray): List<ProtoField> {
        val fields = mutableListOf<ProtoField>()
        var offset = 0
        while (offset < payload.size) {
            val header = readVarint(payload, offset)
            offset = header.next
            // The low 3 bits of the header are the wire type and the rest is the field number; for
            // example, header 0x12 means field 2, wire type 2.
            val number = (header.value ushr 3).toInt()
            val wireType = (header.value and 7).toInt()
            when (wireType) {
                0 -> {
                    val value = readVarint(payload, offset)
                    offset = value.next
                    // A varint field keeps its number in the fourth argument and gets an empty
                    // byte array.
                    fields += ProtoField(number, wireType, ByteArray(0), value.value)
                }
                1 -> {
                    val next = offset + Long.SIZE_BYTES
                    if (next > payload.size) break
                    // Fixed-width values (8 bytes here, 4 for wire type 5) are kept as raw bytes,
                    // not decoded.
                    fields += ProtoField(number, wireType, payload.copyOfRange(offset, next))
                    offset = next
                }
                2 -> {
                    val length = readVarint(payload, offset)
                    offset = length.next
                    val next = offset + length.value.toInt()
                    if (next > payload.size) break
                    fields += ProtoField(number, wireType, payload.copyOfRange(offset, next))
                    offset = next
                }
                5 -> {
                    val next = offset + Int.SIZE_BYTES
                    if (next > payload.size) break
                    fields += ProtoField(number, wireType, payload.copyOfRange(offset, next))
                    offset = next
                }
                else -> break
            }
        }
        return fields
    }

    /**
     * Only length-delimited entries match, and the first one wins; this returns null when there is
     * none.
     */
    fun bytes(fields: List<ProtoField>, number: Int): ByteArray? =
        fields.firstOrNull { it.number == number && it.wireType == 2 }?.bytes

    /**
     * Every matching occurrence is returned in payload order, so repeated fields come back
     * complete.
     */
    fun strings(fields: List<ProtoField>, number: Int): List<String> =
        fields.filter { it.number == number && it.wireType == 2 }
            .map { String(it.bytes, Charsets.UTF_8) }

    fun string(fields: List<ProtoField>, number: Int): String? =
        strings(fields, number).firstOrNull()

    /**
     * For example, field 3 with wire type 0 gives (3 shl 3) or 0 = 24, one byte 0x18.
     */
    private fun tag(number: Int, wireType: Int): ByteArray =
        varint(((number shl 3) or wireType).toLong())

    /**
     * Writes 7 bits at a time, lowest first, with the high bit set on every byte except the last;
     * for example, 300 becomes 0xAC 0x02.
     */
    private fun varint(value: Long): ByteArray {
        val output = ByteArrayOutputStream()
        var current = value
        while ((current and 0x7F.inv().toLong()) != 0L) {
            output.write(((current and 0x7F) or 0x80).toInt())
            // ushr treats negative values as unsigned, so the loop ends after at most 10 bytes.
            current = current ushr 7
        }
        output.write(current.toInt())
        return output.toByteArray()
    }

    /**
     * Holds the decoded value and the index just past its last byte.
     */
    private data class Varint(val value: Long, val next: Int)

    private fun readVarint(bytes: ByteArray, start: Int): Varint {
        var shift = 0
        var result = 0L
        var index = start
        /**
         * At most 10 bytes are read. If the input ends before a terminating byte, the partial
         * value is returned with next equal to the array size, which ends the parse loop.
         */
        while (index < bytes.size && shift < 64) {
            val byte = bytes[index].toInt()
            result = result or ((byte and 0x7F).toLong() shl shift)
            index += 1
            if ((byte and 0x80) == 0) return Varint(result, index)
            shift += 7
        }
        return Varint(result, index)
    }
}
