/*
 * Pairs a question that is to be spoken with the id of its request.
 */
package fr.quatania.sos

data class SpeakRequest(
    val id: String,
    val question: String,
)
