package app.cyrania.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.cyrania.agent.AgentLine
import app.cyrania.agent.PendingTool
import app.cyrania.agent.ToolKind

/**
 * The agent sheet: a bottom sheet that slides up from the bottom edge.
 *
 * Without an API key it only asks for one. With one, it shows the conversation, any
 * pending questions, and pending writes, which are applied only after the user confirms.
 */
@Composable
fun AgentPanel(
    hasKey: Boolean,
    keyDraft: String,
    onKeyDraft: (String) -> Unit,
    onSaveKey: () -> Unit,
    lines: List<AgentLine>,
    draft: String,
    onDraft: (String) -> Unit,
    busy: Boolean,
    pending: List<PendingTool>,
    error: String?,
    listening: Boolean = false,
    onMic: (() -> Unit)? = null,
    onNewChat: (() -> Unit)? = null,
    onSend: () -> Unit,
    onApply: () -> Unit,
    onReject: () -> Unit,
    onStop: () -> Unit,
    onClose: () -> Unit,
    previewName: String? = null,
    onPreview: (() -> Unit)? = null,
    onAnswer: ((List<String>) -> Unit)? = null,
    reveal: Float = 1f,
    onHeaderDrag: (Float) -> Unit = {},
    onHeaderDragEnd: () -> Unit = {},
    onSheetHeight: (Float) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // State holders let the header drag code read the callbacks from the latest composition, even
    // if its gesture handling outlives the recomposition that created it.
    val dragAgent = rememberUpdatedState(onHeaderDrag)
    val dragEndAgent = rememberUpdatedState(onHeaderDragEnd)
    // graphicsLayer moves only the drawn sheet, so the height reported by onGloballyPositioned is
    // always the full laid-out height, whatever reveal is. With a 1000 px sheet and reveal 0.25,
    // translationY is 750 px and only the top 250 px show; reveal 0 pushes it down by its whole
    // height. The height is floored at 1 so the caller never receives zero.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight(0.92f)
            // Report the laid-out sheet height to the caller.
            .onGloballyPositioned { onSheetHeight(it.size.height.toFloat().coerceAtLeast(1f)) }
            // Slide down by the part of the sheet that is not revealed.
            .graphicsLayer { translationY = size.height * (1f - reveal) }
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Header row: the title block is the drag handle, the buttons beside it are not.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .agentHeaderDrag(dragAgent, dragEndAgent)
                        .padding(end = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .width(36.dp)
                                .height(4.dp)
                                .background(
                                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                                    RoundedCornerShape(50),
                                ),
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A blank preview name falls back to the plain "Agent" title.
                        Text(
                            text = previewName?.takeIf { it.isNotBlank() } ?: "Agent",
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
                    }
                    // The "Agent" subtitle appears only when a preview name has replaced the
                    // title.
                    if (!previewName.isNullOrBlank()) {
                        Text(
                            text = "Agent",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // The preview button needs both a non-blank name and a callback, and it is
                // disabled while busy.
                if (!previewName.isNullOrBlank() && onPreview != null) {
                    IconButton(onClick = onPreview, enabled = !busy) {
                        previewIcon(previewName)
                    }
                }
                if (onNewChat != null) {
                    IconButton(onClick = onNewChat, enabled = !busy) {
                        newChatIcon()
                    }
                }
                // Close stays enabled even while busy.
                IconButton(onClick = onClose) {
                    closeIcon()
                }
            }

            // While there is no key, the column ends after the key entry, so nothing below is
            // composed and the list state is not remembered.
            if (!hasKey) {
                // No key yet: only the key entry is shown.
                Text(
                    "Paste an OpenRouter API key. It is stored encrypted on this device, not in config files.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedTextField(
                    value = keyDraft,
                    onValueChange = onKeyDraft,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { keyLabel() },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (keyDraft.isNotBlank()) onSaveKey() }),
                )
                Button(onClick = onSaveKey, enabled = keyDraft.isNotBlank()) { saveKeyLabel() }
                return@Column
            }

            val listState = rememberLazyListState()
            val lastLineText = lines.lastOrNull()?.text
            // The last line's text is a key too, so a reply that grows in place without adding a
            // line still scrolls the list.
            LaunchedEffect(lines.size, lastLineText) { listState.scrollToEnd(lines) }
            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys must be unique ids; LazyColumn rejects duplicate keys. Stable keys keep
                // items in place as lines are appended.
                items(lines, key = { it.id }) { line ->
                    agentLineContent(line)
                }
            }

            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

            // Pending writes are shown first and applied only on consent.
            if (pending.any { it.kind == ToolKind.QUESTION }) {
                // Any pending QUESTION takes precedence over writes. The whole pending list is
                // passed, not just the questions.
                AgentQuestionStep(
                    pending = pending,
                    busy = busy,
                    onAnswer = onAnswer,
                    onReject = onReject,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
            } else if (pending.isNotEmpty()) {
                // This column and the conversation list both have weight 1, so they split the free
                // height equally.
                Column(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Apply these writes?", style = MaterialTheme.typography.titleSmall)
                    // Only the previews scroll, which keeps Apply and Reject on screen however
                    // long the previews get.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each entry shows the tool function name, with its preview on the next
                        // line.
                        pending.forEach { item ->
                            Text(
                                text = item.call.function.name + "\n" + item.preview,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Button(onClick = onApply, enabled = !busy) { applyLabel() }
                        TextButton(onClick = onReject, enabled = !busy) { rejectLabel() }
                    }
                }
            }

            // The draft field and the send row are hidden while anything is pending. The user must
            // answer, apply or reject before typing again.
            if (pending.isEmpty()) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = onDraft,
                    modifier = Modifier
                        .fillMaxWidth()
                        .onPreviewKeyEvent { event ->
                            sendOnEnter(event, draft, busy, onSend)
                        },
                    enabled = !busy && !listening,
                    placeholder = { draftPlaceholder(busy = busy, listening = listening) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Default,
                    ),
                    maxLines = 6,
                    minLines = 2,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The mic is hidden while busy, which leaves the row to the Stop button.
                    if (onMic != null && !busy) {
                        FilledTonalIconButton(onClick = onMic, modifier = Modifier.size(48.dp)) {
                            micIcon(listening = listening)
                        }
                    }
                    // The same slot holds Stop while busy and Send otherwise. Send needs a
                    // non-blank draft.
                    if (busy) {
                        Button(onClick = onStop, modifier = Modifier.weight(1f)) { stopLabel() }
                    } else {
                        Button(onClick = onSend, enabled = draft.isNotBlank(), modifier = Modifier.weight(1f)) { sendLabel() }
                    }
                }
            }
        }
    }
}
