/*
 * Contact record visible only in this file; message defaults to empty, and relation and note
 * default to null.
 */
package fr.quatania.sos

private data class TrustedContact(
    val name: String,
    val phone: String,
    val message: String = "",
    val relation: String? = null,
    val note: String? = null,
)
