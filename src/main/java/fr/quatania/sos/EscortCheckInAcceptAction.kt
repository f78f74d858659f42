/*
 * Invokes the response callback with true, answering the check-in positively.
 */
package fr.quatania.sos

internal class EscortCheckInAcceptAction(
    private val onResponse: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() = onResponse(true)
}
