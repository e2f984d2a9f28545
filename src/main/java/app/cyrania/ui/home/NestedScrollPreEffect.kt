/*
 * Snaps pull to the offset the caller computed, like the post-scroll variant, with no checks.
 */
package app.cyrania.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun nestedScrollPreEffect(
    pull: Animatable<Float, AnimationVector1D>,
    next: Float,
) {
    pull.snapTo(next)
}
