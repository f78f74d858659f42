/*
 * Zone record holding identifier, kind, label and geometry, each as a plain string.
 */
package fr.quatania.sos.navigation

data class NavZone(val id: String, val kind: String, val label: String, val geometry: String)
