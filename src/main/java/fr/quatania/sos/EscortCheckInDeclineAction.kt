/*
 * Invokes the response callback with false, answering the check-in negatively.
 */
package fr.quatania.sos

internal class EscortCheckInDeclineAction(
    private val onResponse: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() = onResponse(false)
}
