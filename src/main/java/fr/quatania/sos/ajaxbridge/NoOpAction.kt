/*
 * Singleton no-argument callback that does nothing, for places that need an action with no effect.
 */
package fr.quatania.sos.ajaxbridge

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
