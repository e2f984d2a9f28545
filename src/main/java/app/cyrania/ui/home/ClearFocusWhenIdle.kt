/*
 * Clears focus and hides the software keyboard when neither search nor the agent is open, and the
 * pager is on page 0 or search gestures are not ready.
 */
package app.cyrania.ui.home

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun clearFocusWhenIdle(
    pagerState: PagerState,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    searchOpen: MutableState<Boolean>,
    agentOpen: MutableState<Boolean>,
    searchGesturesReady: State<Boolean>,
) {
    // Example: with search and agent closed, page 2 showing and gestures ready, the condition is
    // false and focus stays.
    if (!searchOpen.value && !agentOpen.value && (pagerState.currentPage == 0 || !searchGesturesReady.value)) {
        // Passing true forces focus off.
        focusManager.clearFocus(true)
        // keyboard may be null; then only focus is cleared.
        keyboard?.hide()
    }
}
