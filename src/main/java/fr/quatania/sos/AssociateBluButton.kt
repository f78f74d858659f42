/*
 * Wraps MainActivity.associateBluButton as a function object that forwards each scanned
 * advertisement unchanged.
 */
package fr.quatania.sos

import fr.quatania.sos.bluetooth.ShellyBluAdvertisement

internal class AssociateBluButton(
    private val activity: MainActivity,
) : (ShellyBluAdvertisement) -> Unit {
    override fun invoke(device: ShellyBluAdvertisement) {
        activity.associateBluButton(device)
    }
}
