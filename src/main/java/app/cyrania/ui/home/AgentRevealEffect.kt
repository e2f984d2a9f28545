/*
 * Runs showAgent with the given scope, open state, reveal animatable and spring when wantAgent is
 * true, then clears the activity's openAgent flow.
 */
package app.cyrania.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal suspend fun agentRevealEffect(
    activity: HomeActivity,
    wantAgent: State<Boolean>,
    scope: CoroutineScope,
    agentOpen: MutableState<Boolean>,
    agentReveal: Animatable<Float, AnimationVector1D>,
    agentSpringIn: SpringSpec<Float>,
) {
    // The flag is reset only after showAgent returns; when wantAgent is false, openAgent is left
    // untouched.
    if (wantAgent.value) { showAgent(scope, agentOpen, agentReveal, agentSpringIn); activity.openAgent.value = false }
}
