package fr.quatania.sos.navigation

/** Libère l'hôte de carte. */
private object NavigationMapCardRelease : (EscortMapHost) -> Unit {
    /**
     * Called when the Android view leaves the composition; the host must not be rendered
     * afterwards.
     */
    override fun invoke(host: EscortMapHost) {
        host.release()
    }
}
