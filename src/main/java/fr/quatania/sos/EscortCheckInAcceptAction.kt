package fr.quatania.sos

private class EscortCheckInAcceptAction(
    private val onResponse: (Boolean) -> Unit
) : () -> Unit {
    /**
     * Reports an accepted check-in as true.
     */
    override fun invoke() = onResponse(true)
}
