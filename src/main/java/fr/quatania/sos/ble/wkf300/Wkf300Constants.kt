/*
 * Shared WKF300 identifiers, beacon-matching values and millisecond thresholds: missing after one
 * minute, critically missing after fifteen.
 */
package fr.quatania.sos.ble.wkf300

object Wkf300Constants {
    const val DISPLAY_NAME = "WKF300"
    const val SOURCE = "wkf300"
    const val EXPECTED_NAMESPACE = "00717565636C696E6B00"
    const val INSTANCE_PREFIX_HEX_LENGTH = 8

    const val MISSING_AFTER_MS = 60_000L
    const val CRITICAL_MISSING_AFTER_MS = 15 * 60_000L
    const val DEDUP_WINDOW_MS = 10_000L
}
