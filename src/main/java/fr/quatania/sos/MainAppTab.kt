/*
 * Internal enum of five tab values; ordinal follows declaration order.
 */
package fr.quatania.sos

internal enum class MainAppTab {
    HOME,
    HISTORY,
    ESCORT,
    REPERES,
    SETTINGS,
}
