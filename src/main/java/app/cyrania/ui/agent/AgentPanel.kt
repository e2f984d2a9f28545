package app.cyrania.ui.agent

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.cyrania.CyraNiaApp
import app.cyrania.agent.AgentDictation
import app.cyrania.agent.AgentLine
import app.cyrania.agent.AgentSession
import app.cyrania.agent.PendingTool
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    var keyDraft by remember { mutableStateOf("") }

    var agentDraft by remember { mutableStateOf("") }
    var listening by remember { mutableStateOf(false) }
    var dictationError by remember { mutableStateOf<String?>(null) }
    // Draft text captured when a dictation session starts; each transcript
    // is joined onto it.
    var listenPrefix by remember { mutableStateOf("") }
    val agentLines by AgentSession.lines.collectAsState()
    val agentBusy by AgentSession.busy.collectAsState()
    val agentError by AgentSession.error.collectAsState()
    val pending by AgentSession.pending.collectAsState()

    // One dictation instance per context.
    val dictation = remember(context) { AgentDictation(context) }
    // These callbacks are reassigned on every recomposition, so the dictation instance always
    // writes into this composition's state, even after the instance itself has been remembered.
    dictation.onTranscript = { piece ->
        agentDraft = joinDictation(listenPrefix, piece)
    }
    dictation.onListening = { on -> listening = on }
    dictation.onError = { message -> dictationError = message }
    // Keyed on the instance: when the context changes, a new AgentDictation is remembered and the
    // old one is cancelled and destroyed here rather than left running.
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
    val requestMicPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            dictationError = null
            // The prefix is read when the permission result arrives, so text typed while the
            // system dialog was open is kept ahead of the transcript.
            listenPrefix = currentDraft.value
            currentDictation.value.start()
        } else {
            dictationError = "Microphone permission is needed to dictate."
        }
    }

    // Cancel dictation once the agent is busy or has a pending tool call.
    LaunchedEffect(agentBusy, pending.isNotEmpty()) {
        if (agentBusy || pending.isNotEmpty()) {
            dictation.cancel()
        }
    }

    val currentSlug by CyraNiaApp.instance.myApps.currentSlug
        .collectAsState()
    var previewName by remember { mutableStateOf<String?>(null) }
    var previewSlug by remember { mutableStateOf<String?>(null) }
    // A new slug cancels the lookup still running for the previous one, so a slow lookup cannot
    // overwrite the banner with a stale name.
    LaunchedEffect(currentSlug) {
        val slug = currentSlug
        if (slug == null) {
            previewName = null
            previewSlug = null
        } else {
            // Looks the name up off the main thread; the slug is kept only
            // when a name is found.
            val name = withContext(Dispatchers.IO) {
                CyraNiaApp.instance.myApps.getApp(slug)?.name
            }
            previewName = name
            // With no name found, previewSlug stays null, which makes openPreview null and leaves
            // the banner without a tap action.
            previewSlug = slug.takeIf { name != null }
        }
    }

    // Stops dictation while listening; otherwise starts it, asking for the
    // microphone permission first when it is missing.
    fun toggleMic() {
        if (listening) {
            dictation.stop()
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            dictationError = null
            listenPrefix = agentDraft
            dictation.start()
        } else {
            // When granted, the launcher callback above starts dictation, so no second tap is
            // needed.
            requestMicPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    AgentPanel(
        hasKey = hasKey,
        keyDraft = keyDraft,
        onKeyChange = { keyDraft = it },
        onSaveKey = {
            val key = keyDraft.trim()
            if (key.isNotEmpty()) {
                // The key is trimmed before storing; a blank draft is ignored and the field keeps
                // its text.
                Prefs(context).statusApiKey = key
                keyDraft = ""
                onSavedKey()
            }
        },
        lines = agentLines,
        draft = agentDraft,
        onDraftChange = { agentDraft = it },
        busy = agentBusy,
        pending = pending,
        error = dictationError ?: agentError?.display(),
        listening = listening,
        onMic = { toggleMic() },
        onNewChat = { AgentSession.newChat(context) },
        onSend = {
            val message = agentDraft.trim()
            if (message.isNotEmpty() && !agentBusy) {
                // Sending ends any dictation.
                dictation.cancel()
                agentDraft = ""
                AgentSession.send(message, context)
            }
        },
        onConfirm = {
            if (pending.isNotEmpty() && !agentBusy) {
                AgentSession.confirm(context)
            }
        },
        onDecline = {
            if (pending.isNotEmpty() && !agentBusy) {
                AgentSession.decline(context)
            }
        },
        // Stop ends the agent's round and drops any dictation.
        onStop = {
            dictation.cancel()
            AgentSession.stop()
        },
        onClose = onClose,
        // Banner for the current app's preview; tapping it opens that preview.
        previewName = previewName,
        openPreview = previewSlug?.let { slug -> { onOpenPreview(slug) } },
        onPendingResult = { result ->
            if (pending.isNotEmpty() && !agentBusy) {
                AgentSession.answerPending(context, result)
            }
        },
        reveal = reveal,
        onHeaderDrag = onHeaderDrag,
        onHeaderDragEnd = onHeaderDragEnd,
        onSheetHeight = onSheetHeight,
        modifier = modifier,
    )
}

/**
 * The agent sheet: a key field until a key is saved, then the agent thread.
 * Purely presentational: every state value arrives as a parameter and every
 * event leaves as a callback.
 */
@Composable
fun AgentPanel(
    hasKey: Boolean,
    keyDraft: String,
    onKeyChange: (String) -> Unit,
    onSaveKey: () -> Unit,
    lines: List<AgentLine>,
    draft: String,
    onDraftChange: (String) -> Unit,
    busy: Boolean,
    pending: List<PendingTool>,
    error: String?,
    listening: Boolean,
    onMic: () -> Unit,
    onNewChat: () -> Unit,
    onSend: () -> Unit,
    onConfirm: () -> Unit,
    onDecline: () -> Unit,
    onStop: () -> Unit,
    onClose: () -> Unit,
    previewName: String?,
    openPreview: (() -> Unit)?,
    onPendingResult: (List<Pair<String, String>>) -> Unit,
    reveal: Float,
    onHeaderDrag: (Float) -> Unit,
    onHeaderDragEnd: () -> Unit,
    onSheetHeight: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A sheet, not a full screen: a translucent scrim with a tall rounded
    // panel anchored to the bottom.
    BackHandler(onBack = onClose)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.32f)),
    ) {
        // The sheet rides its reveal fraction off-screen: at 0 nothing
        // shows, at 1 it rests at the bottom.
        val sheetHeightPx = androidx.compose.runtime.remember { mutableStateOf(0) }
        // Worked example: a 1000 px sheet at reveal 0.25 is pushed 750 px down. Before the first
        // size report the height is 0, so the offset is 0 whatever reveal is.
        val hiddenPx = sheetHeightPx.value * (1f - reveal)
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.64f)
                .offset { IntOffset(0, hiddenPx.toInt()) }
                .onSizeChanged { sheetHeightPx.value = it.height }
                .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(MaterialTheme.colorScheme.background),
        ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp),
        ) {
            // The drag handle: a drag here reports to onHeaderDrag; release
            // or cancel calls onHeaderDragEnd.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(Unit) {
                        // dragAmount is in pixels per event, positive downward; the caller
                        // accumulates it into reveal.
                        detectVerticalDragGestures(
                            onVerticalDrag = { _, dragAmount -> onHeaderDrag(dragAmount) },
                            onDragEnd = onHeaderDragEnd,
                            onDragCancel = onHeaderDragEnd,
                        )
                    }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .width(38.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(50))
                        .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)),
                )
            }
            Text(
                text = "Talk to your apps",
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(6.dp))

            // Without a saved key, the key field takes the thread's place; saving flips hasKey
            // through onSavedKey.
            if (hasKey) {
                AgentThread(
                    modifier = Modifier.weight(1f),
                    lines = lines,
                    draft = draft,
                    onDraftChange = onDraftChange,
                    busy = busy,
                    pending = pending,
                    sendErrorDisplay = error,
                    listening = listening,
                    onMic = onMic,
                    onNewChat = onNewChat,
                    onSend = onSend,
                    onConfirm = onConfirm,
                    onDecline = onDecline,
                    onStop = onStop,
                    previewName = previewName,
                    openPreview = openPreview,
                    onPendingResult = onPendingResult,
                    inputBottomPadding = 18.dp,
                )
            } else {
                // Weighted like the thread so both fill the space below the title.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Paste your Gemini Developer API key to open settings and chat: tap, type, or dictate a change and it adjusts your layout with an undo.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = keyDraft,
                        onValueChange = onKeyChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Gemini API key") },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = onSaveKey, modifier = Modifier.fillMaxWidth()) {
                        Text("Save key")
                    }
                }
            }
        }
        }
    }
}
