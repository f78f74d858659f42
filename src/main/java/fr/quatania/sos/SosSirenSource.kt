/*
 * Lists the triggers that can start the siren, each with a French title and a one-line detail that
 * tells the user which trigger is meant.
 */
package fr.quatania.sos

enum class SosSirenSource(
    val title: String,
    val detail: String,
) {
    SCREEN("SOS à l’écran", "Appui sur le bouton SOS de l’application."),
    BLUETOOTH("SOS par bouton Bluetooth", "Shelly, Safee Case et WKF300."),
    SAFE_CHECK("SafeCheck · Besoin d’aide", "Après l’envoi de la demande d’aide."),
    ESCORT_TIMEOUT("SOS automatique", "À l’expiration du délai d’escorte."),
}
