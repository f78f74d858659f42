/*
 * A second private callback that returns Unit and has no effect; it is visible only within its own
 * source.
 */
package fr.quatania.sos

private object PhoneHeaderNoOpSecond : () -> Unit {
    override fun invoke() = Unit
}
