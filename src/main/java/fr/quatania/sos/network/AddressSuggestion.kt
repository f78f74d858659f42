/*
 * A labelled latitude and longitude pair, compared by value as a data class.
 */
package fr.quatania.sos.network

data class AddressSuggestion(val label: String, val latitude: Double, val longitude: Double)
