/*
 * Wraps MainActivity.associateWkf300 as a function object that passes each scan result unchanged.
 */
package fr.quatania.sos

import fr.quatania.sos.ble.wkf300.Wkf300ScanResult

internal class AssociateWkf300(
    private val activity: MainActivity,
) : (Wkf300ScanResult) -> Unit {
    override fun invoke(device: Wkf300ScanResult) {
        activity.associateWkf300(device)
    }
}
