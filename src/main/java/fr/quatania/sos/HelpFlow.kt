/*
 * Maps server status strings onto help flow states; any unrecognised status counts as a sent
 * request.
 */
package fr.quatania.sos

fun helpFlowStateForServerStatus(status: String): HelpFlowState {
    return when (status) {
        "SIA_ACK", "OPERATOR_OPENED" -> HelpFlowState.CENTER_CONNECTED
        "LIVE_STARTED", "IN_PROGRESS" -> HelpFlowState.ASSISTANCE_ACTIVE
        "CLOSED" -> HelpFlowState.NORMAL
        else -> HelpFlowState.REQUEST_SENT
    }
}
