/*
 * Holds the three GeoJSON strings that mapOverlays builds.
 */
package fr.quatania.sos.navigation

data class NavMapOverlays(
    val route: String,
    val safe: String,
    val vigilance: String,
)
