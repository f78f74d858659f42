package fr.quatania.sos

/**
 * Données encodées dans un QR ou un code d'activation longue durée :
 * le code d'activation et l'URL de base de l'API.
 */
data class ActivationPayload(
    val activationCode: String,
    val apiBaseUrl: String
)
