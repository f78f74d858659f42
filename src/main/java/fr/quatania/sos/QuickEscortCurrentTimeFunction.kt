/*
 * Supplies the current wall-clock time in epoch milliseconds each time it is invoked.
 */
package fr.quatania.sos

internal object QuickEscortCurrentTimeFunction : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
