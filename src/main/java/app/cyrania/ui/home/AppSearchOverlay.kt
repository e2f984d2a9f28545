/*
 * Draws a search overlay whose look follows a progress value from 0 to 1: a text field on top, and
 * below it either a results list or a hint line. Focus and the soft keyboard follow searchOpen.
 * Opening requests focus and shows the keyboard; closing clears focus and hides it. The area below
 * the field reports either a tap (onDismiss) or a vertical pull (onPullDelta calls, then
 * onPullEnd) to the caller, which supplies progress and searchOpen. filterLaunchables builds the
 * results from the query by case-insensitive substring match.
 */
package app.cyrania.ui.home

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.cyrania.ui.theme.LocalFreedomConfig
import kotlin.math.abs

@Composable
fun AppSearchOverlay(
    progress: Float,
    query: String,
    onQueryChange: (String) -> Unit,
    results: List<Launchable>,
    searchOpen: Boolean,
    onOpen: (Launchable) -> Unit,
    onDismiss: () -> Unit,
    onPullDelta: (Float) -> Unit,
    onPullEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same requester, attached to the field below, survives recomposition.
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val touchSlop = LocalViewConfiguration.current.touchSlop

    // Keyed on searchOpen, so it runs again on each flip. runCatching keeps a failed focus request
    // from ending the effect before the keyboard is asked to show.
    LaunchedEffect(searchOpen) {
        if (searchOpen) {
            runCatching { focusRequester.requestFocus() }
            keyboard?.show()
        } else {
            // force = true clears focus even where the focused node would otherwise hold on to it.
            focusManager.clearFocus(force = true)
            keyboard?.hide()
        }
    }

    val center = LocalFreedomConfig.current.shell.searchCenter
    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding()
            .graphicsLayer {
                // Translation is in pixels. At progress 0: translationY -80, scale 0.92, alpha 0.
                // At 0.5: -40, 0.96, 0.5. At 1: 0, 1, 1, which is the resting layout.
                translationY = (1f - progress) * -80f
                val s = 0.92f + 0.08f * progress
                scaleX = s
                scaleY = s
                alpha = progress
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalAlignment = if (center) Alignment.CenterHorizontally else Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // When centered, the field is capped at 560dp and fills the width up to that cap.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .then(if (center) Modifier.widthIn(max = 560.dp) else Modifier)
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .focusProperties { canFocus = searchOpen },
            placeholder = { Text("Search") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { keyboard?.hide() }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MaterialTheme.colorScheme.onSurface,
                unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                cursorColor = MaterialTheme.colorScheme.onSurface,
            ),
        )

        // weight(1f) gives this box all the space under the field. The gesture layer therefore
        // wraps the results list as well.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .searchEmptyGesture(
                    touchSlop = touchSlop,
                    onDismiss = onDismiss,
                    onPullDelta = onPullDelta,
                    onPullEnd = onPullEnd,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Results show only for a non-blank query. filterLaunchables also returns an empty
            // list for a blank one.
            if (searchOpen && query.isNotBlank()) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 12.dp),
                ) {
                    // Item keys must be unique in a LazyColumn, so two launchables sharing a key
                    // would fail here.
                    items(results, key = { it.key }) { app ->
                        SearchResultItem(app, onOpen)
                    }
                    // Its fixed key must not equal any launchable's key, for the same uniqueness
                    // reason.
                    item(key = "dismiss-space") {
                        DismissSpace(onDismiss)
                    }
                }
            } else if (searchOpen) {
                // Shown while open with a blank query, in place of the list.
                Text(
                    "Web and native apps",
                    modifier = Modifier.padding(top = 16.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

// A tap on empty space dismisses; a vertical drag past the touch slop pulls the overlay.
private fun Modifier.searchEmptyGesture(
    touchSlop: Float,
    onDismiss: () -> Unit,
    onPullDelta: (Float) -> Unit,
    onPullEnd: () -> Unit,
): Modifier = pointerInput(touchSlop) {
    awaitEachGesture {
        // requireUnconsumed = false lets a press that lands on a list item still start a gesture
        // here.
        val down = awaitFirstDown(requireUnconsumed = false)
        var totalY = 0f
        var dragging = false
        while (true) {
            val event = awaitPointerEvent()
            // Only the first pointer is tracked. If it vanishes from the event, the loop ends and
            // the gesture counts as a tap.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            // A move that a child consumed is the result list scrolling: the gesture is the
            // list's, and it ends with neither callback.
            if (!dragging && change.isConsumed) return@awaitEachGesture
            val dy = change.positionChange().y
            if (!dragging) {
                totalY += dy
                // With touchSlop 8 and moves of 3, 3 and 4, totalY reaches 10. The first
                // onPullDelta gets 10, so the pull includes the distance spent crossing the slop.
                if (abs(totalY) > touchSlop) {
                    dragging = true
                    onPullDelta(totalY)
                    change.consume()
                }
            } else {
                // Past the slop, each move's raw y change is forwarded and consumed so nothing
                // else acts on it.
                onPullDelta(dy)
                change.consume()
            }
        }
        // A press that never passes the slop counts as a tap and dismisses. This includes a press
        // whose pointer drops out of the events, so every gesture that the list did not scroll
        // ends in exactly one of the two callbacks.
        if (dragging) onPullEnd() else onDismiss()
    }
}

/**
 * Returns matches with all web entries before native ones, each group in its input order.
 */
fun filterLaunchables(
    query: String,
    web: List<Launchable.Web>,
    native: List<Launchable.Native>,
): List<Launchable> {
    // "  Mail " becomes "mail". A whitespace-only query returns an empty list.
    val q = query.trim().lowercase()
    if (q.isEmpty()) return emptyList()
    // A null subtitle never matches, so only the label is checked for it.
    return (web + native).filter { app ->
        app.label.lowercase().contains(q) ||
            app.subtitle?.lowercase()?.contains(q) == true
    }
}
