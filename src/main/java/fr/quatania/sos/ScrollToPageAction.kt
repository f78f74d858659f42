/*
 * Holds a pager and a target index so the jump can run later from a coroutine; scrollToPage moves
 * there without animation.
 */
package fr.quatania.sos

import androidx.compose.foundation.pager.PagerState

internal class ScrollToPageAction(
    private val pagerState: PagerState,
    private val target: Int
) {
    suspend fun scroll() {
        pagerState.scrollToPage(target)
    }
}
