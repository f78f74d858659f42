/*
 * Saved escort destination with coordinates; pinned defaults to false.
 */
package fr.quatania.sos

data class EscortFavoriteAddress(
    val id: String,
    val label: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val pinned: Boolean = false,
)
