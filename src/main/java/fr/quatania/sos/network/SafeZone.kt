/*
 * Immutable zone record with coordinates and an integer radius; leaving out the last three
 * arguments gives source "USER", systemManaged false and canDelete true.
 */
package fr.quatania.sos.network

data class SafeZone(
    val id: String,
    val zoneType: String,
    val label: String,
    val address: String?,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Int,
    val source: String = "USER",
    val systemManaged: Boolean = false,
    val canDelete: Boolean = true
)
