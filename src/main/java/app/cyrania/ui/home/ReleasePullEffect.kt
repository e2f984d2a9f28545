/*
 * When reset holds a positive count, scrolls the pager to page 0, then calls closeSearch and
 * hideAgent in that order.
 */
package app.cyrania.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal suspend fun releasePullEffect(
    pagerState: PagerState,
    reset: State<Int>,
    pull: Animatable<Float, AnimationVector1D>,
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
    scope: CoroutineScope,
    agentOpen: MutableState<Boolean>,
    agentReveal: Animatable<Float, AnimationVector1D>,
    agentSpringOut: SpringSpec<Float>,
) {
    // animateScrollToPage suspends until the scroll ends, so closeSearch and hideAgent run only
    // after the pager settles; if the scroll is cancelled, the later steps do not run, and a count
    // of 0 does nothing.
    if (reset.value > 0) { pagerState.animateScrollToPage(0); closeSearch(pull, searchOpen, query); hideAgent(scope, agentOpen, agentReveal, agentSpringOut) }
}
