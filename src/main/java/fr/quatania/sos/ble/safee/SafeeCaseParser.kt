/*
 * Turns a raw value read from a case characteristic into a typed SafeeCaseParsedValue. parse first
 * decodes the bytes with ascii, then picks a variant by comparing the UUID with the SafeeCaseUuids
 * constants. Any other UUID falls back to Unknown, and every result keeps the decoded text as raw.
 * The parser keeps no state, so calls can come in any order.
 */
package fr.quatania.sos.ble.safee

import java.nio.charset.StandardCharsets
import java.util.UUID

object SafeeCaseParser {

    fun parse(
        characteristic: UUID,
        value: ByteArray,
    ): SafeeCaseParsedValue {
        val string = ascii(value)
        return when (characteristic) {
            // The match is exact, so Alarm_OFF, unexpected text and empty text all give alarmOn =
            // false.
            SafeeCaseUuids.FF01_ALARM_EVENT ->
                SafeeCaseParsedValue.AlarmEvent(
                    characteristic = characteristic,
                    raw = string,
                    alarmOn = string == "Alarm_ON",
                )

            // For example, 87 gives 87, 150 gives 100 and -5 gives 0, while 87% or empty text
            // gives null.
            SafeeCaseUuids.FF03_BATTERY ->
                SafeeCaseParsedValue.Battery(
                    characteristic = characteristic,
                    raw = string,
                    percent = string.toIntOrNull()?.coerceIn(0, 100),
                )

            // Unlike the alarm event, unrecognized text here maps to null rather than false.
            SafeeCaseUuids.FF04_ALARM_STATE ->
                SafeeCaseParsedValue.AlarmState(
                    characteristic = characteristic,
                    raw = string,
                    alarmOn = when (string) {
                        "Alarm_ON" -> true
                        "Alarm_OFF" -> false
                        else -> null
                    },
                )

            SafeeCaseUuids.FF05_SILENT_STATE ->
                SafeeCaseParsedValue.SilentState(
                    characteristic = characteristic,
                    raw = string,
                    silentOn = when (string) {
                        "Silent_ON" -> true
                        "Silent_OFF" -> false
                        else -> null
                    },
                )

            SafeeCaseUuids.FF06_FIRMWARE ->
                SafeeCaseParsedValue.Firmware(
                    characteristic = characteristic,
                    raw = string,
                )

            else ->
                SafeeCaseParsedValue.Unknown(
                    characteristic = characteristic,
                    raw = string,
                )
        }
    }

    // Decodes as ASCII and strips spaces, control characters and NULs at both ends.
    fun ascii(value: ByteArray): String {
        // Only the ends are trimmed, so interior spaces and NULs stay; bytes above 0x7F decode to
        // the replacement character, which the trim keeps.
        return value.toString(StandardCharsets.US_ASCII)
            .trim { it <= ' ' || it == '\u0000' }
    }
}
