/*
 * Single shared callback instance that does nothing when invoked.
 */
package fr.quatania.sos

internal object SosHomeTabNoOp : () -> Unit {
    override fun invoke() = Unit
}
