/*
 * Turns vertical drags on the home screen into one of two motions, and only while
 * searchGesturesReady is true. An upward drag that starts with the pull at rest and search closed
 * only adds to up, while any other drag moves pull directly. When the drag ends, that distance
 * chooses between showAgent and snapPull.
 */
package app.cyrania.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import app.cyrania.config.FreedomConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.pullGesture(
    agentOpenPx: Float,
    cfg: FreedomConfig,
    pull: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    searchGesturesReady: State<Boolean>,
    searchOpen: MutableState<Boolean>,
    agentOpen: MutableState<Boolean>,
    agentReveal: Animatable<Float, AnimationVector1D>,
    agentSpringIn: SpringSpec<Float>,
    openPx: Float,
    query: MutableState<String>,
) {
    // Upward distance of the current drag, reset when each drag starts and ends.
    var up = 0f
    detectVerticalDragGestures(
        onDragStart = { up = 0f },
        onVerticalDrag = { change, dy ->
            if (searchGesturesReady.value) {
                change.consume()
                // A negative dy is an upward move, so -dy adds it as a positive distance.
                if (dy < 0 && pull.value <= 0f && !searchOpen.value) {
                    up += -dy
                } else {
                    up = 0f
                    // The pull may go 15% past openPx: with openPx 400, pull 450 and dy 30, the
                    // result is 460, not 480.
                    val v = (pull.value + dy).coerceIn(0f, openPx * 1.15f)
                    scope.launch { pull.snapTo(v) }
                    // Dragging fully back to zero marks search as closed.
                    if (v == 0f) searchOpen.value = false
                }
            }
        },
        onDragEnd = {
            if (searchGesturesReady.value) {
                // Decided when the drag ends, before the coroutine runs
                val goAgent = up > agentOpenPx * cfg.home.agentSnapFraction &&
                    pull.value <= 0f && !searchOpen.value
                // Cleared now, so a snap still running cannot clear the next drag's distance.
                up = 0f
                scope.launch {
                    // goAgent was fixed when the drag ended, so later changes to pull or search do
                    // not alter the choice.
                    if (goAgent) {
                        showAgent(scope, agentOpen, agentReveal, agentSpringIn)
                    } else {
                        snapPull(pull, openPx, cfg, searchOpen, query)
                    }
                }
            }
        },
    )
}
