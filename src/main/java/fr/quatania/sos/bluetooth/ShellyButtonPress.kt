/*
 * Lists four press kinds: single, double, triple and long.
 */
package fr.quatania.sos.bluetooth

enum class ShellyButtonPress {
    SINGLE_PRESS,
    DOUBLE_PRESS,
    TRIPLE_PRESS,
    LONG_PRESS
}
