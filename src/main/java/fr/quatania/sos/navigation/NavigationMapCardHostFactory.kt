package fr.quatania.sos.navigation

import android.content.Context

/** Fournit l'instance d'hôte déjà créée au composant Android. */
private class NavigationMapCardHostFactory(
    private val host: EscortMapHost
) : (Context) -> EscortMapHost {
    /**
     * The context is ignored and the same instance is returned every time, so the host is never
     * recreated here.
     */
    override fun invoke(context: Context): EscortMapHost {
        return host
    }
}
