/*
 * Shows the home screen's agent sheet and connects it to the shared agent session, speech
 * dictation and the preview of the app currently selected. HomeAgentOverlay keeps the local drafts
 * and dictation state and collects the session's lines, busy flag, error and pending tool list. It
 * hands AgentPanel plain values plus callbacks. Those callbacks call top-level helpers that
 * receive State holders, so each check reads the value at click time rather than the value from
 * when the lambda was built. AgentPanel shows either API key entry or AgentThread. AgentThread
 * shows the transcript, then either a multi-step question form or a list of writes to confirm, and
 * otherwise the draft box. Drags on the header are only reported upward; the caller owns `reveal`
 * and passes it back in.
 */
package app.cyrania.ui.agent

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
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
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.cyrania.CyraNiaApp
import app.cyrania.agent.AgentDictation
import app.cyrania.agent.AgentKeyStore
import app.cyrania.agent.AgentLine
import app.cyrania.agent.AgentSession
import app.cyrania.agent.AgentTools
import app.cyrania.agent.PendingTool
import app.cyrania.agent.QuestionPrompt
import app.cyrania.agent.ToolKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateful wrapper around AgentPanel: it owns the key and message drafts and the dictation state,
 * and it routes every user action to AgentSession or AgentKeyStore. The parent decides visibility,
 * reveal and what closing or opening a preview means.
 */
@Composable
fun HomeAgentOverlay(
    hasKey: Boolean,
    onSavedKey: () -> Unit,
    onClose: () -> Unit,
    onOpenPreview: (String) -> Unit,
    // The sheet's reveal fraction: 0 pushes it fully off-screen, 1 rests it
    // at the bottom.
    reveal: Float = 1f,
    onHeaderDrag: (Float) -> Unit = {},
    onHeaderDragEnd: () -> Unit = {},
    onSheetHeight: (Float) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Kept both as a MutableState object and as a delegated var, so helpers such as saveKey can
    // read and clear the same value by reference.
    val keyDraftState = remember { mutableStateOf("") }
    var keyDraft by keyDraftState

    val agentDraftState = remember { mutableStateOf("") }
    var agentDraft by agentDraftState
    // Mirrors the dictation's own onListening callback; the mic button, the draft box's enabled
    // flag and toggleMic all read it.
    val listeningState = remember { mutableStateOf(false) }
    var listening by listeningState
    val dictationErrorState = remember { mutableStateOf<String?>(null) }
    var dictationError by dictationErrorState
    // Draft text captured when a dictation session starts; each transcript
    // is joined onto it.
    val listenPrefixState = remember { mutableStateOf("") }
    // Busy and pending are also kept as State objects (not only delegated values), so the action
    // helpers can re-check them when a click actually happens.
    val agentLines by AgentSession.lines.collectAsState()
    val agentBusyState = AgentSession.busy.collectAsState()
    val agentBusy by agentBusyState
    val agentError by AgentSession.error.collectAsState()
    val pendingState = AgentSession.pending.collectAsState()
    val pending by pendingState

    // One dictation instance per context.
    val dictation = remember(context) { AgentDictation(context) }
    // The callbacks are reassigned on every recomposition. Each piece is joined to the prefix
    // saved when listening began, not to the current draft, so a later piece replaces an earlier
    // one instead of stacking on it. For example, prefix "open the" with piece "settings" gives
    // "open the settings".
    dictation.onTranscript = { piece ->
        agentDraft = joinDictation(listenPrefixState.value, piece)
    }
    dictation.onListening = { on -> listening = on }
    dictation.onError = { message -> dictationError = message }
    // Keyed on the dictation instance: when the context changes or the overlay leaves composition,
    // the old instance is cancelled and then destroyed.
    DisposableEffect(dictation) {
        onDispose {
            dictation.cancel()
            dictation.destroy()
        }
    }

    // Snapshots for the permission callback: it must resolve the latest
    // draft/dictation at result time rather than the values it was created with.
    val currentDraft = rememberUpdatedState(agentDraft)
    val currentDictation = rememberUpdatedState(dictation)
    // The result arrives asynchronously, so the callback gets State holders and resolves the draft
    // and the dictation instance only when it runs.
    val requestMicPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        onMicPermissionResult(currentDraft, currentDictation, dictationErrorState, listenPrefixState, granted)
    }

    // Cancel dictation once the agent is busy or has a pending tool call.
    LaunchedEffect(agentBusy, pending.isNotEmpty()) {
        // The effect reruns whenever either key changes, but it acts only on the transition into
        // busy or pending; returning to idle leaves dictation alone.
        if (agentBusy || pending.isNotEmpty()) {
            dictation.cancel()
        }
    }

    // Slug of the app currently selected in myApps; null means there is nothing to preview.
    val currentSlug by CyraNiaApp.instance.myApps.currentSlug
        .collectAsState()
    var previewName by remember { mutableStateOf<String?>(null) }
    var previewSlug by remember { mutableStateOf<String?>(null) }
    // A change of slug cancels any lookup still running for the previous slug, so a stale name
    // cannot overwrite a newer one.
    LaunchedEffect(currentSlug) {
        val slug = currentSlug
        if (slug == null) {
            previewName = null
            previewSlug = null
        } else {
            // Looks the name up off the main thread; the slug is kept only
            // when a name is found.
            val name = withContext(Dispatchers.IO) {
                // Any failure while reading the manifest becomes null, so an unreadable manifest
                // hides the preview banner just like a missing slug does.
                runCatching { CyraNiaApp.instance.myApps.readManifest(slug).name }.getOrNull()
            }
            previewName = name
            previewSlug = slug.takeIf { name != null }
        }
    }

    // The dictation error takes precedence over the session error in the single error line.
    // onPreview is null whenever no name was found, which hides the preview button.
    AgentPanel(
        hasKey = hasKey,
        keyDraft = keyDraft,
        onKeyDraft = { keyDraft = it },
        onSaveKey = { saveKey(context, onSavedKey, keyDraftState) },
        lines = agentLines,
        draft = agentDraft,
        onDraft = { agentDraft = it },
        busy = agentBusy,
        pending = pending,
        error = dictationError ?: agentError?.display(),
        listening = listening,
        onMic = {
            toggleMic(
                dictation, context, requestMicPermission, listeningState, dictationErrorState,
                agentDraftState, listenPrefixState,
            )
        },
        onNewChat = { AgentSession.newChat(context) },
        onSend = { sendDraft(dictation, context, agentDraftState, agentBusyState) },
        onApply = { applyPending(context, pendingState, agentBusyState) },
        onReject = { rejectPending(context, pendingState, agentBusyState) },
        // Stop ends the agent's round and drops any dictation.
        onStop = {
            dictation.cancel()
            AgentSession.stop()
        },
        onClose = onClose,
        // Banner for the current app's preview; tapping it opens that preview.
        previewName = previewName,
        onPreview = previewSlug?.let { slug -> { onOpenPreview(slug) } },
        onAnswer = { answers -> answerPending(context, pendingState, agentBusyState, answers) },
        reveal = reveal,
        onHeaderDrag = onHeaderDrag,
        onHeaderDragEnd = onHeaderDragEnd,
        onSheetHeight = onSheetHeight,
        modifier = modifier,
    )
}

// The microphone dictation helpers of the home agent overlay, and the callbacks for saving the
// key, sending drafts, and acting on pending tool requests.

// Result of the microphone permission request: dictation starts only once it is granted.
private fun onMicPermissionResult(
    draftSnapshot: State<String>,
    dictationSnapshot: State<AgentDictation>,
    dictationErrorState: MutableState<String?>,
    listenPrefixState: MutableState<String>,
    granted: Boolean,
) {
    // Granted: clear any old error, capture the draft as it is now as the dictation prefix, and
    // start listening on the current dictation instance.
    if (granted) {
        dictationErrorState.value = null
        listenPrefixState.value = draftSnapshot.value
        dictationSnapshot.value.start()
    } else {
        // Shown through the error line, where a dictation error takes precedence over the agent's
        // own error.
        dictationErrorState.value = "Microphone permission is required to dictate."
    }
}

// Remembers the current draft so dictated text is appended to it.
private fun beginListen(
    dictation: AgentDictation,
    dictationErrorState: MutableState<String?>,
    agentDraftState: MutableState<String>,
    listenPrefixState: MutableState<String>,
) {
    // Clearing the error first keeps an earlier failure message from staying on screen during a
    // new session.
    dictationErrorState.value = null
    listenPrefixState.value = agentDraftState.value
    dictation.start()
}

// Stops an active dictation; otherwise starts one, asking for the microphone permission first when needed.
private fun toggleMic(
    dictation: AgentDictation,
    context: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    listeningState: MutableState<Boolean>,
    dictationErrorState: MutableState<String?>,
    agentDraftState: MutableState<String>,
    listenPrefixState: MutableState<String>,
) {
    // A tap while listening only stops the session; it never runs the permission check or starts a
    // new session.
    if (listeningState.value) {
        dictation.stop()
        return
    }
    // The permission is checked on every tap, because the user can revoke it between sessions.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
        beginListen(dictation, dictationErrorState, agentDraftState, listenPrefixState)
    } else {
        // Dictation is not started here; onMicPermissionResult starts it if the user grants the
        // permission.
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Stores the draft exactly as typed, without trimming, then clears the field and tells the caller
 * a key now exists. The UI calls this only when the draft is not blank.
 */
private fun saveKey(context: Context, onSavedKey: () -> Unit, keyDraftState: MutableState<String>) {
    AgentKeyStore.set(context, keyDraftState.value)
    keyDraftState.value = ""
    onSavedKey()
}

private fun sendDraft(
    dictation: AgentDictation,
    context: Context,
    agentDraftState: MutableState<String>,
    agentBusyState: State<Boolean>,
) {
    // Dictation is cancelled before the draft is read, so an unfinished dictation is dropped even
    // when nothing ends up being sent.
    dictation.cancel()
    val text = agentDraftState.value.trim()
    // A draft that is blank after trimming, or a send while a round is running, leaves the draft
    // untouched. For example, "  hi " sends "hi", while "   " sends nothing.
    if (text.isNotEmpty() && !agentBusyState.value) {
        // The field is cleared before the session call, so the text is not left in the box after
        // it is handed over.
        agentDraftState.value = ""
        AgentSession.send(context, text)
    }
}

/**
 * The buttons are disabled while busy, but the state is read again here. A click that lands after
 * the session turned busy, or after the pending list emptied, therefore does nothing.
 */
private fun applyPending(context: Context, pendingState: State<List<PendingTool>>, agentBusyState: State<Boolean>) {
    if (pendingState.value.isNotEmpty() && !agentBusyState.value) {
        AgentSession.apply(context)
    }
}

/**
 * Same guard as applyPending: only rejects when something is pending and no round is running.
 */
private fun rejectPending(context: Context, pendingState: State<List<PendingTool>>, agentBusyState: State<Boolean>) {
    if (pendingState.value.isNotEmpty() && !agentBusyState.value) {
        AgentSession.reject(context)
    }
}

/**
 * Same guard as applyPending; answers come in prompt order from advanceOrSubmit.
 */
private fun answerPending(
    context: Context,
    pendingState: State<List<PendingTool>>,
    agentBusyState: State<Boolean>,
    answers: List<String>,
) {
    if (pendingState.value.isNotEmpty() && !agentBusyState.value) {
        AgentSession.answer(context, answers)
    }
}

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
    // pointerInput(Unit) in agentHeaderDrag never restarts, so it reads these holders to reach the
    // latest drag callbacks the parent passed in.
    val dragAgent = rememberUpdatedState(onHeaderDrag)
    val dragEndAgent = rememberUpdatedState(onHeaderDragEnd)
    // While the sheet is composed, the system back gesture closes it instead of going back
    // further.
    BackHandler(onBack = onClose)
    // The height is reported before the translation is applied. graphicsLayer moves only the
    // drawing, not the layout, so the reported height stays the full sheet height at any reveal.
    // For example, a height of 1000 px with reveal 0.25 gives translationY 750. The height is
    // forced to at least 1 so it is never reported as zero.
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
                // Only this weighted title block gets the drag gesture, so the icon buttons next
                // to it keep handling taps normally.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .agentHeaderDrag(dragAgent, dragEndAgent)
                        .padding(end = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Visual grab bar centred above the title.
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
                        // The title shows the preview app's name when there is one, otherwise
                        // "Agent". Long names are cut to one line with an ellipsis.
                        Text(
                            text = previewName?.takeIf { it.isNotBlank() } ?: "Agent",
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A small spinner next to the title while the session is busy.
                        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
                    }
                    // When the title shows an app name, "Agent" moves down to a small subtitle so
                    // the sheet still says what it is.
                    if (!previewName.isNullOrBlank()) {
                        Text(
                            text = "Agent",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // Needs both a non-blank name and a callback; disabled while busy so a preview
                // cannot open in the middle of a round.
                if (!previewName.isNullOrBlank() && onPreview != null) {
                    IconButton(onClick = onPreview, enabled = !busy) {
                        previewIcon(previewName)
                    }
                }
                // Hidden when no callback is given; disabled while busy.
                if (onNewChat != null) {
                    IconButton(onClick = onNewChat, enabled = !busy) {
                        newChatIcon()
                    }
                }
                // Close is never disabled, so the sheet can be dismissed while a round is running.
                IconButton(onClick = onClose) {
                    closeIcon()
                }
            }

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
                // Ends the Column content early, so without a key neither the thread nor the draft
                // box is composed.
                return@Column
            }

            // Weighted so the thread takes all the height left under the header.
            AgentThread(
                modifier = Modifier.weight(1f),
                lines = lines,
                draft = draft,
                onDraftChange = onDraft,
                busy = busy,
                pending = pending,
                sendErrorDisplay = error,
                listening = listening,
                onMic = onMic,
                onSend = onSend,
                onConfirm = onApply,
                onDecline = onReject,
                onStop = onStop,
                onPendingResult = onAnswer,
            )
        }
    }
}

/**
 * The conversation part of the agent sheet: the transcript, the last error, pending questions or
 * writes, and the draft with its mic and send (or stop) buttons.
 */
@Composable
fun AgentThread(
    lines: List<AgentLine>,
    draft: String,
    onDraftChange: (String) -> Unit,
    busy: Boolean,
    pending: List<PendingTool>,
    sendErrorDisplay: String?,
    listening: Boolean,
    onMic: (() -> Unit)?,
    onSend: () -> Unit,
    onConfirm: () -> Unit,
    onDecline: () -> Unit,
    onStop: () -> Unit,
    onPendingResult: ((List<String>) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Top to bottom: the scrolling transcript, an optional error line, the pending question or
    // write step, and the draft area when nothing is pending.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val listState = rememberLazyListState()
        // Keying on the last line's text as well as the count makes the list follow when the last
        // line changes without a new line being added.
        val lastLineText = lines.lastOrNull()?.text
        LaunchedEffect(lines.size, lastLineText) { listState.scrollToEnd(lines) }
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keyed by line id, so existing rows keep their identity and state when lines are
            // added.
            items(lines, key = { it.id }) { line ->
                agentLineContent(line)
            }
        }

        // Shown only when there is an error, whether from dictation or from the session.
        sendErrorDisplay?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

        // Pending writes are shown first and applied only on consent.
        if (pending.any { it.kind == ToolKind.QUESTION }) {
            // If any pending item is a question, the whole pending list goes to the question step,
            // and no write confirmation is shown at the same time.
            AgentQuestionStep(
                pending = pending,
                busy = busy,
                onAnswer = onPendingResult,
                onReject = onDecline,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            )
        } else if (pending.isNotEmpty()) {
            // Write confirmation: takes the weighted space and scrolls its own list, so the Apply
            // and Reject row stays visible.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Apply these writes?", style = MaterialTheme.typography.titleSmall)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each entry shows the tool function's name, then a line break, then the
                    // preview text for that call.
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
                    Button(onClick = onConfirm, enabled = !busy) { applyLabel() }
                    TextButton(onClick = onDecline, enabled = !busy) { rejectLabel() }
                }
            }
        }

        // The draft box is replaced while anything is pending, so the user has to answer, apply or
        // reject before writing again.
        if (pending.isEmpty()) {
            // Disabled while busy or while listening; during dictation only transcripts change the
            // draft.
            OutlinedTextField(
                value = draft,
                onValueChange = onDraftChange,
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
                // The mic is hidden while busy, and also when the caller passes no mic callback.
                if (onMic != null && !busy) {
                    FilledTonalIconButton(onClick = onMic, modifier = Modifier.size(48.dp)) {
                        micIcon(listening = listening)
                    }
                }
                // While busy, Stop takes the place of Send; Send needs a draft that is not blank.
                if (busy) {
                    Button(onClick = onStop, modifier = Modifier.weight(1f)) { stopLabel() }
                } else {
                    Button(onClick = onSend, enabled = draft.isNotBlank(), modifier = Modifier.weight(1f)) { sendLabel() }
                }
            }
        }
    }
}

/** Multi-step clarifying-question UI (matches [AgentTools.parseQuestion]). */
@Composable
private fun AgentQuestionStep(
    pending: List<PendingTool>,
    busy: Boolean,
    onAnswer: ((List<String>) -> Unit)?,
    onReject: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Everything is remembered under the pending list. A new list parses the prompts again and
    // resets the current question, the picks and the typed answers.
    val prompts = remember(pending) {
        pending.map { AgentTools.parseQuestion(it.call.function.arguments) }
    }
    val index = remember(pending) { mutableIntStateOf(0) }
    // Each prompt starts with option 0 picked, so the first option is chosen unless the user
    // changes it.
    val picked = remember(pending) { mutableStateListOf(*Array(prompts.size) { 0 }) }
    val custom = remember(pending) { mutableStateListOf(*Array(prompts.size) { "" }) }

    // Placed after the remember calls so they run on every composition; with nothing parsed,
    // nothing is drawn.
    if (prompts.isEmpty()) return

    // Clamps the stored index into the range of the prompts. The list is known to be non-empty
    // here, so lastIndex is at least 0.
    val safeIndex = index.intValue.coerceIn(0, prompts.lastIndex)
    val q = prompts[safeIndex]
    val last = safeIndex == prompts.lastIndex
    val opts = q.options
    val scroll = rememberScrollState()

    // Moving to another question scrolls its content back to the top.
    LaunchedEffect(safeIndex) { scroll.scrollTo(0) }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The "Question n of m" counter appears only when there is more than one question.
        if (prompts.size > 1) {
            Text(
                "Question ${safeIndex + 1} of ${prompts.size}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (q.header.isNotBlank()) {
                Text(q.header, style = MaterialTheme.typography.titleSmall)
            }
            Text(q.prompt, style = MaterialTheme.typography.bodyMedium)
            // Tapping the whole row or the radio button both record option oi for this question
            // only.
            opts.forEachIndexed { oi, opt ->
                val selected = picked[safeIndex] == oi
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(selected = selected, onClick = { picked.pick(safeIndex, oi) }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = selected, onClick = { picked.pick(safeIndex, oi) })
                    Text(opt, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Each question keeps its own free-text answer; when submitted, it takes precedence
            // over the picked option.
            OutlinedTextField(
                value = custom[safeIndex],
                onValueChange = { custom[safeIndex] = it },
                label = { Text("Other (custom answer)") },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Back appears from the second question on; earlier picks and text are kept because
            // they are stored per index.
            if (safeIndex > 0) {
                TextButton(
                    onClick = { index.intValue = safeIndex - 1 },
                    enabled = !busy,
                ) { Text("Back") }
            }
            // Shows Next before the last question and Submit on it; disabled while busy.
            Button(
                onClick = { advanceOrSubmit(last, safeIndex, prompts, onAnswer, index, custom, picked) },
                enabled = !busy,
            ) { Text(if (last) "Submit" else "Next") }
            // Routed to the same reject callback as declining writes, which turns down the pending
            // request.
            TextButton(onClick = onReject, enabled = !busy) { Text("Cancel question") }
        }
    }
}

/**
 * Records option oi as the answer for question i.
 */
private fun SnapshotStateList<Int>.pick(i: Int, oi: Int) { this[i] = oi }

/** Moves to the next question, or on the last one submits every answer (typed text wins over the picked option). */
private fun advanceOrSubmit(
    last: Boolean,
    i: Int,
    prompts: List<QuestionPrompt>,
    onAnswer: ((List<String>) -> Unit)?,
    index: MutableIntState,
    custom: SnapshotStateList<String>,
    picked: SnapshotStateList<Int>,
) {
    // Not on the last question: just move forward. The answers are collected only on submit.
    if (!last) { index.intValue = i + 1; return }
    // One answer per prompt, in order. For example, with options ["A","B"] and pick 1, empty text
    // gives "B", text " C " gives "C", and an out-of-range pick with no text gives "".
    val answers = prompts.mapIndexed { idx, pq ->
        val typed = custom[idx].trim()
        if (typed.isNotBlank()) typed else pq.options.getOrElse(picked[idx]) { "" }
    }
    // When no answer callback was given, nothing is submitted and the form stays on the last
    // question.
    onAnswer?.invoke(answers)
}

/** Append a dictated phrase to what's already typed, space-separated. */
private fun joinDictation(prefix: String, piece: String): String {
    // A blank prefix is dropped entirely. For example, prefix "  " with piece "hi" gives "hi".
    if (prefix.isBlank()) return piece
    // Trailing spaces on the prefix are removed before exactly one space is added. For example,
    // "note  " with "buy milk" gives "note buy milk".
    return "${prefix.trimEnd()} $piece"
}

/** Vertical drag on the agent header: forwards each drag delta and reports when the drag ends or is cancelled. */
private fun Modifier.agentHeaderDrag(
    onDrag: State<(Float) -> Unit>,
    onEnd: State<() -> Unit>,
): Modifier = pointerInput(Unit) {
    // The gesture is never restarted, so the callbacks are read through State on every event.
    // Ending and cancelling both report an end, so the caller can always settle the sheet.
    detectVerticalDragGestures(
        onDragEnd = { onEnd.value() },
        onDragCancel = { onEnd.value() },
    ) { change, amount ->
        change.consume()
        // The amount is the vertical movement in pixels since the last event, positive when moving
        // down. The change is consumed first so other pointer handlers treat it as already
        // handled.
        onDrag.value(amount)
    }
}
