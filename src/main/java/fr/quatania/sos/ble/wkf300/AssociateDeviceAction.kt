/*
 * Captures one scan result so a no-argument call passes it to onAssociate.
 */
package fr.quatania.sos.ble.wkf300

class AssociateDeviceAction(
    private val onAssociate: (Wkf300ScanResult) -> Unit,
    private val device: Wkf300ScanResult,
) : () -> Unit {
    override fun invoke() {
        onAssociate(device)
    }
}
