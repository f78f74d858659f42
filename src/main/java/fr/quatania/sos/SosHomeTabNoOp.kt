package fr.quatania.sos

private object SosHomeTabNoOp : () -> Unit {
    /**
     * Does nothing when invoked, so the tab action is inert.
     */
    override fun invoke() = Unit
}
