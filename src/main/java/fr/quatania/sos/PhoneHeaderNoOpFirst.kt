/*
 * A private callback that does nothing when invoked; it is visible only within its own source.
 */
package fr.quatania.sos

private object PhoneHeaderNoOpFirst : () -> Unit {
    override fun invoke() = Unit
}
