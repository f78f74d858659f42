/*
 * Sorts history sessions into three kinds; HistorySessionRef.escort picks VIGILANCE from the
 * destination type.
 */
package fr.quatania.sos

enum class HistorySessionKind { ESCORT, VIGILANCE, SOS }
