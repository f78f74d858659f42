/*
 * Holds one decoded reading from the case: every variant keeps the characteristic UUID it came
 * from and the trimmed text, and four of the six add a typed value.
 */
package fr.quatania.sos.ble.safee

import java.util.UUID

sealed class SafeeCaseParsedValue(
    open val characteristic: UUID,
    open val raw: String,
) {
    /**
     * percent is null when the text is not an integer; otherwise it is clamped to 0..100.
     */
    data class Battery(
        override val characteristic: UUID,
        override val raw: String,
        val percent: Int?,
    ) : SafeeCaseParsedValue(characteristic, raw)

    data class AlarmState(
        override val characteristic: UUID,
        override val raw: String,
        val alarmOn: Boolean?,
    ) : SafeeCaseParsedValue(characteristic, raw)

    data class SilentState(
        override val characteristic: UUID,
        override val raw: String,
        val silentOn: Boolean?,
    ) : SafeeCaseParsedValue(characteristic, raw)

    data class Firmware(
        override val characteristic: UUID,
        override val raw: String,
    ) : SafeeCaseParsedValue(characteristic, raw)

    /**
     * Unlike AlarmState, alarmOn is never null here, because any text other than Alarm_ON yields
     * false.
     */
    data class AlarmEvent(
        override val characteristic: UUID,
        override val raw: String,
        val alarmOn: Boolean,
    ) : SafeeCaseParsedValue(characteristic, raw)

    data class Unknown(
        override val characteristic: UUID,
        override val raw: String,
    ) : SafeeCaseParsedValue(characteristic, raw)
}
