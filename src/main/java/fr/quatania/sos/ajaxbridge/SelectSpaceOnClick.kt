/*
 * Click callback that passes the captured space's id to onSelectSpace on each call.
 */
package fr.quatania.sos.ajaxbridge

private class SelectSpaceOnClick(
    private val onSelectSpace: (String) -> Unit,
    private val space: AjaxSpace,
) : () -> Unit {
    override fun invoke() {
        onSelectSpace(space.id)
    }
}
