/*
 * A suspending pass-through to snapPull that forwards the pull animation, openPx, the
 * configuration and both search states unchanged.
 */
package app.cyrania.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import app.cyrania.config.FreedomConfig

internal suspend fun snapPullEffect(
    pull: Animatable<Float, AnimationVector1D>,
    openPx: Float,
    cfg: FreedomConfig,
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
) {
    // Any settling or state change comes from snapPull, since this wrapper adds no logic.
    snapPull(pull, openPx, cfg, searchOpen, query)
}
