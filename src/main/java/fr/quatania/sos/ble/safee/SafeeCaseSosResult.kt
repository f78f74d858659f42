/*
 * Outcome of an SOS trigger; Requested is its only case.
 */
package fr.quatania.sos.ble.safee

sealed class SafeeCaseSosResult {
    object Requested : SafeeCaseSosResult()
}
