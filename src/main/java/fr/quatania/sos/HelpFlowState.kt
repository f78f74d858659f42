/*
 * Four help flow states; NORMAL is also where a CLOSED status leads.
 */
package fr.quatania.sos

enum class HelpFlowState {
    NORMAL,
    REQUEST_SENT,
    CENTER_CONNECTED,
    ASSISTANCE_ACTIVE,
}
