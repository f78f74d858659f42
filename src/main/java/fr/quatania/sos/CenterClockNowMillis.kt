/*
 * Each call returns a fresh CenterClock.nowMillis reading for the fixed base URL.
 */
package fr.quatania.sos

import fr.quatania.sos.network.CenterClock

private class CenterClockNowMillis(
    private val apiBaseUrl: String
) : () -> Long {
    override fun invoke(): Long = CenterClock.nowMillis(apiBaseUrl)
}
