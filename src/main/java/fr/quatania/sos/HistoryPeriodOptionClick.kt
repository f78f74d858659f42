package fr.quatania.sos

import androidx.compose.runtime.MutableState

/** Selects a period option and closes the period menu. */
internal class HistoryPeriodOptionClick(
    private val option: HistoryPeriod,
    private val period: MutableState<HistoryPeriod>,
    private val showPeriods: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Sets the period before closing the menu; both are snapshot state writes.
     */
    override fun invoke() {
        period.value = option
        showPeriods.value = false
    }
}
