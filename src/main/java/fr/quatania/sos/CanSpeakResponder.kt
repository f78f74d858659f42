/*
 * Ties one fixed speak request to the callback, so the callback can serve as a plain Boolean
 * answer handler.
 */
package fr.quatania.sos

internal class CanSpeakResponder(
    private val onCanSpeakResponse: (SpeakRequest, Boolean) -> Unit,
    private val activeSpeakRequest: SpeakRequest
) : (Boolean) -> Unit {
    override fun invoke(canSpeak: Boolean) {
        onCanSpeakResponse(activeSpeakRequest, canSpeak)
    }
}
