package app.cyrania.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

/**
 * With openPx 1000, pull is held to 0..1150, and search closes below 200.
 */
internal suspend fun dragPullSnap(
    pull: Animatable<Float, AnimationVector1D>,
    amount: Float,
    openPx: Float,
    searchOpen: MutableState<Boolean>,
) {
    // Allow a slight overshoot past the open position while dragging.
    val next = (pull.value + amount).coerceIn(0f, openPx * 1.15f)
    // Snapping cancels any running pull animation.
    pull.snapTo(next)
    // Dragged back near the top: treat search as closed.
    if (next < openPx * 0.2f) searchOpen.value = false
}
