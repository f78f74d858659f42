/*
 * Immutable record of one detected advertisement, its service-data bytes and detection time.
 */
package fr.quatania.sos.storage

data class PendingBluAdvertisement(
    val address: String,
    val name: String?,
    val rssi: Int,
    val serviceData: ByteArray,
    val detectedAt: Long,
)
