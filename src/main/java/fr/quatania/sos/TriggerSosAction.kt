package fr.quatania.sos

/** Action de déclenchement SOS depuis l'écran. */
internal class TriggerSosAction(private val activity: MainActivity) : () -> Unit {
    /**
     * Holds the activity so the screen can trigger SOS without referencing it.
     */
    override fun invoke() = activity.triggerSos()
}
