package fr.quatania.sos

/**
 * No-op used where a callback is required but no action applies.
 */
private object QuickEscortEmptyLambda : () -> Unit {
    override fun invoke() {
    }
}
