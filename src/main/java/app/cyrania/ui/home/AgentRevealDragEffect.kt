package app.cyrania.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState

/**
 * Negative dy raises reveal. With sheet 400 and reveal 0.5, dy -100 gives 0.75, clamped to 0..1.
 */
internal suspend fun agentRevealDragEffect(
    agentReveal: Animatable<Float, AnimationVector1D>,
    dy: Float,
    agentSheetH: MutableFloatState,
) {
    // Convert the drag distance into a fraction of the sheet height.
    val next = (agentReveal.value - dy / agentSheetH.floatValue).coerceIn(0f, 1f)
    agentReveal.snapTo(next)
}
