/*
 * Orders Shelly BLU advertisements by signal strength, strongest first.
 */
package fr.quatania.sos

import fr.quatania.sos.bluetooth.ShellyBluAdvertisement

internal class BluButtonRssiComparator : Comparator<ShellyBluAdvertisement> {
    override fun compare(left: ShellyBluAdvertisement, right: ShellyBluAdvertisement): Int {
        // The arguments are swapped, so a higher rssi sorts earlier: -40 comes before -70.
        return compareValues(right.rssi, left.rssi)
    }
}
