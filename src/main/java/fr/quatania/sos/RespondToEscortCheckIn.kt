/*
 * Forwards a yes/no check-in answer to MainActivity.respondToEscortCheckIn unchanged.
 */
package fr.quatania.sos

internal class RespondToEscortCheckIn(
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(answer: Boolean) {
        activity.respondToEscortCheckIn(answer)
    }
}
