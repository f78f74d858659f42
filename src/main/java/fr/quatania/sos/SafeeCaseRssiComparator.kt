/*
 * Sorts Safee case scan results by rssi, strongest first.
 */
package fr.quatania.sos

import fr.quatania.sos.ble.safee.SafeeCaseScanResult

internal class SafeeCaseRssiComparator : Comparator<SafeeCaseScanResult> {
    /**
     * The swapped arguments reverse the natural order, so -50 comes before -80.
     */
    override fun compare(left: SafeeCaseScanResult, right: SafeeCaseScanResult): Int = compareValues(right.rssi, left.rssi)
}
