/*
 * Builds a no-argument callback that passes the captured scan result to onAssociate.
 */
package fr.quatania.sos.ble.safee

internal fun safeeCaseAssociateAction(
    onAssociate: (SafeeCaseScanResult) -> Unit,
    device: SafeeCaseScanResult
): () -> Unit = {
    onAssociate(device)
}
