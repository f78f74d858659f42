/*
 * Immutable entry of one or more URLs with nullable username and credential.
 */
package fr.quatania.sos.network

data class IceServerConfig(
    val urls: List<String>,
    val username: String?,
    val credential: String?,
)
