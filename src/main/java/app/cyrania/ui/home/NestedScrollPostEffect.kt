/*
 * Snaps pull to the next offset the caller computed, with no clamping of its own.
 */
package app.cyrania.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun nestedScrollPostEffect(
    pull: Animatable<Float, AnimationVector1D>,
    next: Float,
) {
    pull.snapTo(next)
}
