/*
 * Adapts MainActivity.activateFromPayload to a (String) -> Unit callback and passes the payload on
 * unchanged.
 */
package fr.quatania.sos

internal class ActivateFromPayloadAction(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(payload: String) {
        activity.activateFromPayload(payload)
    }
}
