/*
 * Stages a history session entry can record, carried in each HistorySessionRef.
 */
package fr.quatania.sos

enum class HistorySessionStage { STARTED, SENT, UPDATE, FINISHED, LOCAL_ARRIVAL, CANCELLED, PAUSED }
