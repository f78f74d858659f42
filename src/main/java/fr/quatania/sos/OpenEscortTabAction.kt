/*
 * Wraps openTab as a no-argument action that always opens the ESCORT tab.
 */
package fr.quatania.sos

internal class OpenEscortTabAction(
    private val openTab: (MainAppTab) -> Unit
) : () -> Unit {
    override fun invoke() {
        openTab(MainAppTab.ESCORT)
    }
}
