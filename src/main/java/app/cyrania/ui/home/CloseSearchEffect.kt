/*
 * A suspending wrapper that passes the pull animation, the search-open flag and the query state to
 * closeSearch unchanged.
 */
package app.cyrania.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

internal suspend fun closeSearchEffect(
    pull: Animatable<Float, AnimationVector1D>,
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
) {
    closeSearch(pull, searchOpen, query)
}
