/*
 * Lists the two stages of starting an escort: locating and confirming.
 */
package fr.quatania.sos

enum class EscortStartStage {
    LOCATING,
    CONFIRMING,
}
