package fr.quatania.sos

/**
 * Private appearance listener that ignores every AppAppearance it receives.
 */
private object SosAppThemeListener : (AppAppearance) -> Unit {
    override fun invoke(appearance: AppAppearance) = Unit
}
