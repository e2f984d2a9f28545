package app.cyrania.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import app.cyrania.agent.AgentLine

/** One transcript line: the user's on the right, the agent's on the left, tool and reasoning lines muted. */
@Composable
internal fun agentLineContent(line: AgentLine) {
    val mine = line.role == "user"
    val muted = line.role == "tool" || line.role == "reasoning"
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Text(
            text = line.text,
            style = if (muted) MaterialTheme.typography.labelSmall else MaterialTheme.typography.bodyMedium,
            color = if (muted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
            modifier = if (muted) Modifier else Modifier
                .background(
                    if (mine) MaterialTheme.colorScheme.primary.copy(alpha = 0.22f) else MaterialTheme.colorScheme.background,
                    RoundedCornerShape(14.dp),
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

@Composable
internal fun previewIcon(name: String) = Icon(Icons.Rounded.PlayArrow, contentDescription = "Open $name")

@Composable
internal fun newChatIcon() = Icon(Icons.Rounded.Add, contentDescription = "New chat")

@Composable
internal fun closeIcon() = Icon(Icons.Rounded.Close, contentDescription = "Close")

@Composable
internal fun micIcon(listening: Boolean) =
    Icon(if (listening) Icons.Rounded.Stop else Icons.Rounded.Mic, contentDescription = if (listening) "Stop dictation" else "Dictate")

@Composable
internal fun keyLabel() = Text("OpenRouter API key")

@Composable
internal fun saveKeyLabel() = Text("Save key")

@Composable
internal fun stopLabel() = Text("Stop")

@Composable
internal fun sendLabel() = Text("Send")

@Composable
internal fun applyLabel() = Text("Apply")

@Composable
internal fun rejectLabel() = Text("Reject")

@Composable
internal fun draftPlaceholder(busy: Boolean, listening: Boolean) =
    Text(
        when {
            listening -> "Listening…"
            busy -> "Working…"
            else -> "Ask the agent"
        },
    )

/** Scrolls so the newest line shows. */
internal suspend fun LazyListState.scrollToEnd(lines: List<AgentLine>) {
    if (lines.isNotEmpty()) scrollToItem(lines.lastIndex)
}

/** Enter sends a non-blank draft while idle; Shift+Enter still inserts a newline. */
internal fun sendOnEnter(event: KeyEvent, draft: String, busy: Boolean, onSend: () -> Unit): Boolean {
    if (event.key != Key.Enter || event.isShiftPressed) return false
    if (event.type == KeyEventType.KeyDown && draft.isNotBlank() && !busy) onSend()
    // Both key-down and key-up of a plain Enter are consumed, so no newline is typed.
    return true
}
