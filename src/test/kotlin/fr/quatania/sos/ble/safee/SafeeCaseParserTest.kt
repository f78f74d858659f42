/*
 * Checks SafeeCaseParser.parse, which picks the value type from the characteristic UUID and reads
 * the bytes as text. The cases pin down several rules: spaces, NUL and line endings are trimmed;
 * the ON words match case-sensitively; the battery is clamped to 100; unreadable text gives null;
 * and other characteristics fall back to Unknown.
 */
package fr.quatania.sos.ble.safee

import org.junit.Assert.assertEquals
import org.junit.Test

class SafeeCaseParserTest {
    /**
     * Test strings are ASCII, so each character becomes exactly one byte.
     */
    private fun parse(characteristic: java.util.UUID, text: String) =
        SafeeCaseParser.parse(characteristic, text.toByteArray(Charsets.US_ASCII))

    @Test
    fun alarmEventIsOnOnlyForAlarmOnOnceTrimmed() {
        assertEquals(true, (parse(SafeeCaseUuids.FF01_ALARM_EVENT, " Alarm_ON\u0000\r\n") as SafeeCaseParsedValue.AlarmEvent).alarmOn)
        assertEquals(false, (parse(SafeeCaseUuids.FF01_ALARM_EVENT, "Alarm_OFF") as SafeeCaseParsedValue.AlarmEvent).alarmOn)
        // Lowercase "alarm_on" reads as off. Matching is case-sensitive, and for the event
        // characteristic anything but Alarm_ON counts as off.
        assertEquals(false, (parse(SafeeCaseUuids.FF01_ALARM_EVENT, "alarm_on") as SafeeCaseParsedValue.AlarmEvent).alarmOn)
    }

    @Test
    fun batteryIsClampedAndUnreadableTextGivesNoPercent() {
        assertEquals(87, (parse(SafeeCaseUuids.FF03_BATTERY, "87\u0000") as SafeeCaseParsedValue.Battery).percent)
        assertEquals(100, (parse(SafeeCaseUuids.FF03_BATTERY, "150") as SafeeCaseParsedValue.Battery).percent)
        // Unparseable battery text still yields a Battery value, with a null percent rather than
        // 0.
        assertEquals(null, (parse(SafeeCaseUuids.FF03_BATTERY, "n/a") as SafeeCaseParsedValue.Battery).percent)
    }

    @Test
    fun statesAreReadAndUnknownTextStaysUnknown() {
        assertEquals(true, (parse(SafeeCaseUuids.FF04_ALARM_STATE, "Alarm_ON") as SafeeCaseParsedValue.AlarmState).alarmOn)
        // Unlike the alarm event, unrecognised text here gives null, not false.
        assertEquals(null, (parse(SafeeCaseUuids.FF04_ALARM_STATE, "Alarm?") as SafeeCaseParsedValue.AlarmState).alarmOn)
        assertEquals(false, (parse(SafeeCaseUuids.FF05_SILENT_STATE, "Silent_OFF") as SafeeCaseParsedValue.SilentState).silentOn)
        assertEquals("v1.2", (parse(SafeeCaseUuids.FF06_FIRMWARE, "v1.2 ") as SafeeCaseParsedValue.Firmware).raw)
        // Unknown is compared by equality, so it carries both the UUID and the text.
        assertEquals(SafeeCaseParsedValue.Unknown(SafeeCaseUuids.FF0F_OPTIONAL_NOTIFY, "x"), parse(SafeeCaseUuids.FF0F_OPTIONAL_NOTIFY, "x"))
    }
}
