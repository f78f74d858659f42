/*
 * Callback that takes a confirmation flag and passes the captured space's id to onSelectSpace only
 * when the flag is true; false does nothing.
 */
package fr.quatania.sos.ajaxbridge

private class SelectSpaceOnConfirm(
    private val onSelectSpace: (String) -> Unit,
    private val space: AjaxSpace,
) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        if (confirmed) onSelectSpace(space.id)
    }
}
