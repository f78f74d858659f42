/*
 * Sorts Wkf300 scan results strongest first; because right is compared to left, an rssi of -45
 * comes before -75.
 */
package fr.quatania.sos

internal class Wkf300RssiComparator : Comparator<fr.quatania.sos.ble.wkf300.Wkf300ScanResult> {
    override fun compare(left: fr.quatania.sos.ble.wkf300.Wkf300ScanResult, right: fr.quatania.sos.ble.wkf300.Wkf300ScanResult): Int = compareValues(right.rssi, left.rssi)
}
