/*
 * Suspending wrapper that passes the pull animatable, search-open state and query straight to
 * closeSearch, adding no logic of its own.
 */
package app.cyrania.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

internal suspend fun closeSearchOnPull(
    pull: Animatable<Float, AnimationVector1D>,
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
) { closeSearch(pull, searchOpen, query) }
