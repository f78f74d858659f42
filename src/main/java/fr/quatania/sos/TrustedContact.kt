/*
 * A trusted contact of the Repères tab; message defaults to empty, and relation and note default
 * to null.
 */
package fr.quatania.sos

internal data class TrustedContact(
    val name: String,
    val phone: String,
    val message: String = "",
    val relation: String? = null,
    val note: String? = null,
)
