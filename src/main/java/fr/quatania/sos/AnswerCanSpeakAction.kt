/*
 * Exposes MainActivity.answerCanSpeak as a callback that takes a SpeakRequest and an allowed flag.
 */
package fr.quatania.sos

internal class AnswerCanSpeakAction(private val activity: MainActivity) : (SpeakRequest, Boolean) -> Unit {
    override fun invoke(request: SpeakRequest, allowed: Boolean) {
        activity.answerCanSpeak(request, allowed)
    }
}
