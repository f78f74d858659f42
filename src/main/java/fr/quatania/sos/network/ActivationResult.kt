/*
 * Immutable pair of a device identifier and a token, with value-based equality.
 */
package fr.quatania.sos.network

data class ActivationResult(val deviceId: String, val token: String)
