/*
 * Unchecked exception that carries an AjaxPanicStatus alongside its message for code that catches
 * it.
 */
package fr.quatania.sos.ajaxbridge

class AjaxBridgeException(
    val status: AjaxPanicStatus,
    override val message: String,
) : RuntimeException(message)
