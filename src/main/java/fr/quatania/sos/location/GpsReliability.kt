package fr.quatania.sos.location

/**
 * Niveau de fiabilité d'une position GPS.
 */
enum class GpsReliability {
    /**
     * Declaration order runs from best to worst; comparisons use rank, not ordinal.
     */
    RELIABLE,
    DEGRADED,
    LOST
}
