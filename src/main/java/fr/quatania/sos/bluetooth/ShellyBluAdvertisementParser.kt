package fr.quatania.sos.bluetooth

/**
 * Decodes the BTHome v2 service data (UUID 0xFCD2) that a Shelly BLU button advertises: a
 * device-information byte, then (object id, value) pairs in ascending id order.
 */
object ShellyBluAdvertisementParser {
    private const val ENCRYPTION_FLAG = 0x01
    private const val BTHOME_VERSION = 2
    private const val OBJECT_PACKET_ID = 0x00
    private const val OBJECT_BATTERY = 0x01
    private const val OBJECT_BUTTON = 0x3A

    /**
     * Returns null for data that is not BTHome v2. An encrypted frame cannot be read without the
     * device key, so it comes back flagged, with no packet id, battery or press.
     */
    fun parse(
        address: String,
        name: String?,
        rssi: Int,
        serviceData: ByteArray,
        detectedAt: Long = System.currentTimeMillis(),
    ): ShellyBluAdvertisement? {
        if (serviceData.isEmpty()) return null
        val info = serviceData[0].toInt() and 0xff
        if ((info shr 5) != BTHOME_VERSION) return null
        val encrypted = (info and ENCRYPTION_FLAG) != 0
        var packetId: Int? = null
        var battery: Int? = null
        var buttonPress: ShellyButtonPress? = null
        var index = 1
        while (!encrypted && index < serviceData.size) {
            val id = serviceData[index].toInt() and 0xff
            val length = objectLength(id, serviceData, index + 1) ?: break
            if (index + 1 + length > serviceData.size) break
            val value = if (length > 0) serviceData[index + 1].toInt() and 0xff else 0
            when (id) {
                OBJECT_PACKET_ID -> packetId = value
                OBJECT_BATTERY -> battery = value
                OBJECT_BUTTON -> buttonPress = buttonPress ?: pressOf(value)
            }
            index += 1 + length
        }
        return ShellyBluAdvertisement(
            address = address,
            name = name,
            rssi = rssi,
            detectedAt = detectedAt,
            packetId = packetId,
            battery = battery,
            buttonPress = buttonPress,
            encrypted = encrypted,
        )
    }

    /**
     * Button event codes 0x01-0x04; 0x00 (no press) and the long-double, long-triple and hold
     * events have no press kind.
     */
    private fun pressOf(value: Int): ShellyButtonPress? = when (value) {
        0x01 -> ShellyButtonPress.SINGLE_PRESS
        0x02 -> ShellyButtonPress.DOUBLE_PRESS
        0x03 -> ShellyButtonPress.TRIPLE_PRESS
        0x04 -> ShellyButtonPress.LONG_PRESS
        else -> null
    }

    /**
     * Value size of a BTHome v2 object, so objects other than the button's are skipped; text and
     * raw objects carry their own length byte. An unknown id ends the decoding.
     */
    private fun objectLength(id: Int, data: ByteArray, valueIndex: Int): Int? = when (id) {
        0x00, 0x01, 0x09, in 0x0F..0x2F, 0x3A, 0x46, in 0x57..0x59, 0x60 -> 1
        0x02, 0x03, in 0x06..0x08, in 0x0C..0x0E, in 0x12..0x14, 0x3C, 0x3D, in 0x3F..0x41, 0x43,
        0x44, 0x45, in 0x47..0x4A, 0x51, 0x52, 0x56, 0x5A, in 0x5D..0x5F, 0xF0 -> 2
        0x04, 0x05, 0x0A, 0x0B, 0x42, 0x4B, 0xF2 -> 3
        0x3E, in 0x4C..0x50, 0x55, 0x5B, 0x5C, 0xF1 -> 4
        0x53, 0x54 -> data.getOrNull(valueIndex)?.let { 1 + (it.toInt() and 0xff) }
        else -> null
    }
}
