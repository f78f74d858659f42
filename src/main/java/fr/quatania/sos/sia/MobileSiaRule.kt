/*
 * Holds a qualifier, a code, an includeV flag and an optional event.
 */
package fr.quatania.sos.sia

data class MobileSiaRule(val qualifier: String, val code: String, val includeV: Boolean, val event: String? = null)
