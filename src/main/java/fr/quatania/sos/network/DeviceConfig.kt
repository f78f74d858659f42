/*
 * Groups device settings; mobileSia is nullable, while the other three fields are required.
 */
package fr.quatania.sos.network

import fr.quatania.sos.sia.MobileSiaConfig

data class DeviceConfig(
    val beaconEnabled: Boolean,
    val externalButtonMode: String,
    val mobileAppMode: String,
    val mobileSia: MobileSiaConfig?,
)
