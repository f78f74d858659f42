package fr.quatania.sos.bluetooth

/**
 * One decoded BTHome advertisement of a Shelly BLU button. detectedAt is in epoch milliseconds;
 * packetId, battery and buttonPress are null when the frame does not carry them (a beacon carries
 * no press), and an encrypted frame carries none of them.
 */
data class ShellyBluAdvertisement(
    val address: String,
    val name: String?,
    val rssi: Int,
    val detectedAt: Long,
    val packetId: Int?,
    val battery: Int?,
    val buttonPress: ShellyButtonPress?,
    val encrypted: Boolean,
)
