package fr.quatania.sos.location

// Recherche active d'une position : cadence et critères d'arrêt.
private const val SEARCH_UPDATE_INTERVAL_MS = 1_000L
private const val SEARCH_MIN_UPDATE_INTERVAL_MS = 500L
private const val MAX_SEARCH_UPDATES = 8
private const val MINIMUM_SEARCH_DURATION_MS = 2_500L
private const val MINIMUM_SEARCH_FIXES = 2
private const val HIGH_ACCURACY_SEARCH_MS = 8_000L
private const val EARLY_STOP_ACCURACY_METERS = 20f

// Âge maximal d'une position pour la navigation, puis seuils de fiabilité GPS.
const val NAVIGATION_FIX_MAX_AGE_MS = 5_000L
private const val RELIABLE_ACCURACY_METERS = 35f
private const val DEGRADED_ACCURACY_METERS = 150f
private const val MAX_RELIABLE_AGE_MS = 30_000L
private const val MAX_DEGRADED_AGE_MS = 2 * 60_000L

// Cadence active de la balise d'escorte.
private const val ESCORT_UPDATE_INTERVAL_MS = 15_000L
private const val ESCORT_MIN_UPDATE_INTERVAL_MS = 10_000L
private const val ESCORT_MAX_UPDATE_DELAY_MS = 20_000L
private const val ESCORT_MIN_DISTANCE_METERS = 8f
private const val ESCORT_FIX_MAX_AGE_MS = 45_000L

fun classifyGpsReliability(
    accuracy: Float?,
    ageMillis: Long,
): GpsReliability = when {
    // A negative age or one above two minutes is always LOST, whatever the accuracy.
    ageMillis < 0L || ageMillis > MAX_DEGRADED_AGE_MS -> GpsReliability.LOST
    // RELIABLE needs a known accuracy of at most 35 m and an age of at most 30 s; e.g. 30 m at 40
    // s drops to DEGRADED.
    accuracy != null &&
        accuracy <= RELIABLE_ACCURACY_METERS &&
        ageMillis <= MAX_RELIABLE_AGE_MS -> GpsReliability.RELIABLE
    // An unknown accuracy still counts as DEGRADED within two minutes; known accuracy above 150 m
    // is LOST.
    accuracy == null || accuracy <= DEGRADED_ACCURACY_METERS -> GpsReliability.DEGRADED
    else -> GpsReliability.LOST
}

// Ordre de préférence entre niveaux de fiabilité.
internal val GpsReliability.rank: Int
    get() = when (this) {
        // Higher rank is preferred by isBetterThan.
        GpsReliability.RELIABLE -> 2
        GpsReliability.DEGRADED -> 1
        GpsReliability.LOST -> 0
    }

/**
 * Requires a known accuracy of 0 to 20 m and an age of 0 to 5 s, both bounds inclusive.
 */
fun isFreshEscortStartFix(
    accuracy: Float?,
    ageMillis: Long,
): Boolean = accuracy != null &&
    accuracy in 0f..EARLY_STOP_ACCURACY_METERS &&
    ageMillis in 0..NAVIGATION_FIX_MAX_AGE_MS
