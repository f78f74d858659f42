/*
 * A latitude/longitude callback that ignores both values and does nothing.
 */
package fr.quatania.sos

internal object NoOpDoubleCallback : (Double, Double) -> Unit {
    override fun invoke(latitude: Double, longitude: Double) {
    }
}
