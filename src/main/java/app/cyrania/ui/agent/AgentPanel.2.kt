package app.cyrania.ui.agent

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import app.cyrania.agent.AgentDictation
import app.cyrania.agent.AgentError
import app.cyrania.agent.AgentKeyStore
import app.cyrania.agent.AgentLine
import app.cyrania.agent.AgentSession
import app.cyrania.agent.PendingTool

// State accessors of the home agent overlay, the microphone dictation helpers, and the
// callbacks for saving the key, sending drafts, and acting on pending tool requests.

private var MutableState<String>.keyDraft: String get() = this.value; set(v) { this.value = v }
private var MutableState<String>.agentDraft: String get() = this.value; set(v) { this.value = v }
private var MutableState<Boolean>.listening: Boolean get() = this.value; set(v) { this.value = v }
private var MutableState<String?>.dictationError: String? get() = this.value; set(v) { this.value = v }
private var MutableState<String>.listenPrefix: String get() = this.value; set(v) { this.value = v }
private val State<List<AgentLine>>.agentLines: List<AgentLine> get() = this.value
private val State<Boolean>.agentBusy: Boolean get() = this.value
private val State<AgentError?>.agentError: AgentError? get() = this.value
private val State<List<app.cyrania.agent.PendingTool>>.pending: List<app.cyrania.agent.PendingTool> get() = this.value

private val State<String>.currentSlug: String get() = this.value
private var MutableState<String?>.previewName: String? get() = this.value; set(v) { this.value = v }
private var MutableState<String>.previewSlug: String get() = this.value; set(v) { this.value = v }

// Result of the microphone permission request: dictation starts only once it is granted.
private fun onMicPermissionResult(
    draftSnapshot: State<String>,
    dictationSnapshot: State<AgentDictation>,
    dictationErrorState: MutableState<String?>,
    listenPrefixState: MutableState<String>,
    granted: Boolean,
) {
    if (granted) {
        dictationErrorState.dictationError = null
        // The prefix is read when the permission result arrives, not when it was requested, so
        // edits made meanwhile are kept.
        listenPrefixState.listenPrefix = draftSnapshot.value
        dictationSnapshot.value.start()
    } else {
        dictationErrorState.dictationError = "Microphone permission is required to dictate."
    }
}

// Remembers the current draft so dictated text is appended to it.
private fun beginListen(
    dictation: AgentDictation,
    dictationErrorState: MutableState<String?>,
    agentDraftState: MutableState<String>,
    listenPrefixState: MutableState<String>,
) {
    dictationErrorState.dictationError = null
    listenPrefixState.listenPrefix = agentDraftState.agentDraft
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
    // While listening, a tap only stops dictation, with no permission check.
    if (listeningState.listening) {
        dictation.stop()
        return
    }
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
        beginListen(dictation, dictationErrorState, agentDraftState, listenPrefixState)
    } else {
        // Dictation then starts only through onMicPermissionResult, and only if the permission is
        // granted.
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

private fun saveKey(context: Context, onSavedKey: () -> Unit, keyDraftState: MutableState<String>) {
    AgentKeyStore.set(context, keyDraftState.keyDraft)
    // The typed key is cleared once it is stored and before onSavedKey runs.
    keyDraftState.keyDraft = ""
    onSavedKey()
}

private fun sendDraft(
    dictation: AgentDictation,
    context: Context,
    agentDraftState: MutableState<String>,
    agentBusyState: State<Boolean>,
) {
    // Dictation is cancelled before the checks, so pressing send ends it even when nothing is
    // sent.
    dictation.cancel()
    // A blank or whitespace-only draft sends nothing and is left in place.
    val text = agentDraftState.agentDraft.trim()
    // While the agent is busy the draft is kept, so the user can send it once the current turn
    // finishes.
    if (text.isNotEmpty() && !agentBusyState.agentBusy) {
        // The field is cleared before sending; the trimmed text is passed on.
        agentDraftState.agentDraft = ""
        AgentSession.send(context, text)
    }
}

private fun applyPending(context: Context, pendingState: State<List<PendingTool>>, agentBusyState: State<Boolean>) {
    // Apply, reject and answer are ignored while nothing is pending or the agent is busy.
    if (pendingState.pending.isNotEmpty() && !agentBusyState.agentBusy) {
        AgentSession.apply(context)
    }
}

private fun rejectPending(context: Context, pendingState: State<List<PendingTool>>, agentBusyState: State<Boolean>) {
    if (pendingState.pending.isNotEmpty() && !agentBusyState.agentBusy) {
        AgentSession.reject(context)
    }
}

private fun answerPending(
    context: Context,
    pendingState: State<List<PendingTool>>,
    agentBusyState: State<Boolean>,
    answers: List<String>,
) {
    if (pendingState.pending.isNotEmpty() && !agentBusyState.agentBusy) {
        AgentSession.answer(context, answers)
    }
}
