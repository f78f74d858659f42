/*
 * Time-range choices for history, each pairing a display label with a day span.
 */
package fr.quatania.sos

internal enum class HistoryPeriod(val label: String, val days: Long?) {
    TODAY("Aujourd’hui", 1L),
    WEEK("7 derniers jours", 7L),
    MONTH("30 derniers jours", 30L),
    ALL("Toutes les dates", null)
}
