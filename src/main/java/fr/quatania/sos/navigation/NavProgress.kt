/*
 * One progress snapshot: metres left, off-route distance, heading and optional next turn.
 */
package fr.quatania.sos.navigation

data class NavProgress(val remaining: Double, val offRoute: Double, val bearing: Double, val turnDistance: Double? = null, val turn: String = "straight")
