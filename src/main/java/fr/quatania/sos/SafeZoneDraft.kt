package fr.quatania.sos

/**
 * A safe zone as the editor hands it on for creation or update ([zoneId] set when editing).
 */
data class SafeZoneDraft(
    val alertType: String,
    val name: String,
    val address: String?,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Int,
    val zoneId: String? = null,
)
