/*
 * Holds the Ajax bridge's login inputs, connection state, known spaces, selected space, last
 * result and test history as one immutable value.
 */
package fr.quatania.sos.ajaxbridge

data class AjaxBridgeState(
    val email: String = "",
    val password: String = "",
    val totp: String = "",
    val totpRequestId: String? = null,
    val connected: Boolean = false,
    val connectionLabel: String = "Non connecte",
    val spaces: List<AjaxSpace> = emptyList(),
    val selectedSpaceId: String? = null,
    val currentLocationLabel: String = "GPS non lu",
    val lastResult: String = "Aucun test",
    val busy: Boolean = false,
    val history: List<AjaxTestHistoryItem> = emptyList(),
) {
    /**
     * Recomputed on each read: the first space whose id equals selectedSpaceId, or null when none
     * matches.
     */
    val selectedSpace: AjaxSpace?
        get() = spaces.firstOrNull { it.id == selectedSpaceId }
}
