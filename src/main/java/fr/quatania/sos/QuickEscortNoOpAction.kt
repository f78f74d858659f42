/*
 * A zero-argument callback whose invocation has no effect.
 */
package fr.quatania.sos

private object QuickEscortNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
