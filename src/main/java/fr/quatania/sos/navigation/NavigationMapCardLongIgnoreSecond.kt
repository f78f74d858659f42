/*
 * Same no-op Long callback; the value is dropped without effect.
 */
package fr.quatania.sos.navigation

/** Ignore la valeur reçue. */
private object NavigationMapCardLongIgnoreSecond : (Long) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") value: Long) {
        return
    }
}
