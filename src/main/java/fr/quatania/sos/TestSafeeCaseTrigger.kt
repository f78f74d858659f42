/*
 * Wraps MainActivity.testSafeeCaseTrigger as a no-argument callback object for callers.
 */
package fr.quatania.sos

internal class TestSafeeCaseTrigger(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.testSafeeCaseTrigger()
    }
}
