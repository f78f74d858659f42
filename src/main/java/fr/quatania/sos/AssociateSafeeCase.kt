/*
 * Wraps MainActivity.associateSafeeCase as a function object that passes each scan result
 * unchanged.
 */
package fr.quatania.sos

import fr.quatania.sos.ble.safee.SafeeCaseScanResult

internal class AssociateSafeeCase(
    private val activity: MainActivity,
) : (SafeeCaseScanResult) -> Unit {
    override fun invoke(result: SafeeCaseScanResult) {
        activity.associateSafeeCase(result)
    }
}
