package fr.quatania.sos.bluetooth

/**
 * What a press of the Shelly BLU button does. Stored by name per press in SecureDeviceStore, so
 * renaming an entry resets that press to its default.
 */
enum class BluButtonAction { NONE, SOS, ESCORT, VIGILANCE_30 }

/**
 * The action of one press; favoriteId names the escort favourite that ESCORT starts.
 */
data class BluButtonActionConfig(
    val action: BluButtonAction,
    val favoriteId: String? = null,
)
