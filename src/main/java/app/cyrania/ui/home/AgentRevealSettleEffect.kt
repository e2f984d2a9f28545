/*
 * Settles the agent reveal once a drag ends by checking how far it got, then either hands off to
 * hideAgent or springs to 1.
 */
package app.cyrania.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * agentSpringIn is used only on the open path and agentSpringOut only on the dismiss path; scope
 * and agentOpen go only to hideAgent.
 */
internal suspend fun agentRevealSettleEffect(
    agentReveal: Animatable<Float, AnimationVector1D>,
    agentSpringIn: SpringSpec<Float>,
    scope: CoroutineScope,
    agentOpen: MutableState<Boolean>,
    agentSpringOut: SpringSpec<Float>,
) {
    // Not revealed far enough: dismiss; otherwise settle fully open.
    if (agentReveal.value < 0.85f) {
        // Example: a reveal of 0.84 takes this branch, while 0.85 or more animates to 1.
        hideAgent(scope, agentOpen, agentReveal, agentSpringOut)
    } else agentReveal.animateTo(1f, agentSpringIn)
}
