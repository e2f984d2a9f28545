package app.cyrania.agent

import android.content.Context
import app.cyrania.CyraNiaApp
import app.cyrania.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Session-scoped controller: owns the transcript and runs turns in the background.
 *
 * A turn runs on Dispatchers.IO; every UI state change is made on the main
 * thread. The final cleanup of a run only applies while [generation] still
 * matches that run, so a superseded or cancelled run can't touch state a later
 * run or [newChat] already reset.
 */
object AgentSession {

    /**
     * SupervisorJob keeps one failed turn from cancelling the scope and every later turn.
     * Main.immediate avoids a dispatch hop when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var harness: AgentHarness? = null
    private var job: Job? = null

    /** The current harness session id, mirrored into [_sessionId] so the UI can
     *  read it. */
    private val _sessionId = MutableStateFlow<String?>(null)
    val sessionId: StateFlow<String?> = _sessionId.asStateFlow()

    /** Increments once per new run and once per [newChat]. A run's completion only
     *  applies if its tag still matches, so a cancelled run never lands on (or
     *  disturbs the busy state of) a later chat. */
    private var generation = 0

    /** Whether the agent panel is currently shown. */
    @Volatile
    var panelOpen = false

    private const val KEEP_LINES = 80

    /** The in-memory transcript, capped to the most recent [KEEP_LINES] lines. */
    private val _lines = MutableStateFlow<List<AgentLine>>(emptyList())
    val lines: StateFlow<List<AgentLine>> = _lines.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<AgentError?>(null)
    val error: StateFlow<AgentError?> = _error.asStateFlow()

    private val _pending = MutableStateFlow<List<PendingTool>>(emptyList())
    val pending: StateFlow<List<PendingTool>> = _pending.asStateFlow()

    fun send(context: Context, text: String) {
        // The user line is appended before run(), so the "Thinking…" placeholder always follows
        // it.
        append(AgentLine(newId(), "user", text))
        run(context) { h, s, t, r -> h.sendUser(text, s, t, r) }
    }

    fun apply(context: Context) {
        // The snapshot is taken before run() clears pending, so the harness gets the list the user
        // acted on.
        val snapshot = _pending.value
        if (snapshot.isEmpty()) return
        run(context) { h, s, t, r -> h.apply(snapshot, s, t, r) }
    }

    fun reject(context: Context) {
        val snapshot = _pending.value
        if (snapshot.isEmpty()) return
        run(context) { h, s, t, r -> h.reject(snapshot, s, t, r) }
    }

    fun answer(context: Context, answers: List<String>) {
        val snapshot = _pending.value
        if (snapshot.isEmpty()) return
        run(context) { h, s, t, r -> h.answer(snapshot, answers, s, t, r) }
    }

    fun stop() {
        job?.cancel()
    }

    /** Start a fresh session: cancel any running turn, replace the harness with a
     *  new chat and clear the in-memory transcript and state. */
    fun newChat(context: Context) {
        job?.cancel()
        // Bumping here too makes a cancelled in-flight run skip its cleanup instead of clearing
        // busy or posting a notice for the fresh chat.
        generation++
        harness?.close()
        harness = AgentHarness.newChat(context.applicationContext)
        _sessionId.value = harness?.sessionId
        _lines.value = emptyList()
        _busy.value = false
        _error.value = null
        _pending.value = emptyList()
    }

    /**
     * @param block runs the turn off the main thread, streaming reply text via
     *   its callback. This method owns the cancellation/error/notification policy.
     */
    private fun run(
        context: Context,
        block: suspend (
            AgentHarness,
            suspend (String) -> Unit,
            suspend (String) -> Unit,
            suspend (String) -> Unit,
        ) -> TurnResult,
    ) {
        val app = context.applicationContext
        job?.cancel()
        // The bump happens after cancelling the old job, so that job's finally sees a stale tag
        // and leaves state alone. Each run captures its own tag here.
        val gen = ++generation
        _busy.value = true
        _error.value = null
        _pending.value = emptyList()

        // The in-flight assistant reply is streamed into a single transcript line,
        // updated in place. Only touched on the main thread (the callbacks below
        // switch to it before changing the transcript).
        var streamId: String? = null
        // Reasoning ("Thinking…") lines stream the same way, but kept separate
        // so they never collide with the assistant's streamed content.
        var reasoningId: String? = null

        // The harness is created lazily and reused across turns until newChat replaces it.
        val h = harness ?: AgentHarness(app).also { harness = it }
        _sessionId.value = h.sessionId

        job = scope.launch(Dispatchers.IO) {
            var notify: Pair<String, String>? = null
            try {
                // Show an immediate "thinking" line while the run launches, so there
                // is feedback even before the first reasoning chunk streams in — the
                // same line is swept out below once the turn completes.
                withContext(Dispatchers.Main.immediate) {
                    val id = newId()
                    reasoningId = id
                    // This placeholder becomes the current reasoning line, so the first reasoning
                    // chunk overwrites it in place instead of opening a second line.
                    append(AgentLine(id, "reasoning", "Thinking…"))
                }
                val onText: suspend (String) -> Unit = { text ->
                    if (text.isNotBlank()) {
                        withContext(Dispatchers.Main.immediate) {
                            val sid = streamId
                            // If a tool or reasoning line is now the tail, the agent
                            // moved on to a new phase — open a fresh reply line.
                            val afterTool = sid != null &&
                                _lines.value.lastOrNull()?.role.let { it == "tool" || it == "reasoning" }
                            if (sid == null || afterTool) {
                                val id = newId()
                                streamId = id
                                append(AgentLine(id, "assistant", text))
                            } else {
                                val current = _lines.value
                                val last = current.lastOrNull()
                                // Replace the tail directly when it is the stream line,
                                // otherwise update the line with the stream's id.
                                _lines.value = when {
                                    // Each callback replaces the line's text, not appends to it,
                                    // so the harness must pass the full text so far. A line
                                    // evicted by the cap matches nothing and the update is lost.
                                    last?.id == sid -> capped(current.dropLast(1) + last.copy(text = text))
                                    else -> capped(current.map { if (it.id == sid) it.copy(text = text) else it })
                                }
                            }
                        }
                    }
                }
                val onTool: suspend (String) -> Unit = { hint ->
                    if (hint.isNotBlank()) {
                        withContext(Dispatchers.Main.immediate) {
                            append(AgentLine(newId(), "tool", hint))
                        }
                    }
                }
                // The model's reasoning streams into one "Thinking…" line per phase:
                // a fresh line when the model resumes thinking after a tool or reply.
                val onReasoning: suspend (String) -> Unit = { text ->
                    if (text.isNotBlank()) {
                        withContext(Dispatchers.Main.immediate) {
                            val rid = reasoningId
                            val afterOther = rid != null &&
                                _lines.value.lastOrNull()?.role.let { it == "tool" || it == "assistant" }
                            if (rid == null || afterOther) {
                                val id = newId()
                                reasoningId = id
                                append(AgentLine(id, "reasoning", text))
                            } else {
                                val current = _lines.value
                                val last = current.lastOrNull()
                                _lines.value = when {
                                    last?.id == rid -> capped(current.dropLast(1) + last.copy(text = text))
                                    else -> capped(current.map { if (it.id == rid) it.copy(text = text) else it })
                                }
                            }
                        }
                    }
                }
                val result = block(h, onText, onTool, onReasoning)

                withContext(Dispatchers.Main.immediate) {
                    _error.value = result.error
                    // Finalise the streamed bubble: drop it if it stayed empty, or
                    // fill it with the final turn text when nothing streamed into it.
                    val sid = streamId
                    val current = _lines.value
                    val idx = if (sid != null) current.indexOfFirst { it.id == sid } else -1
                    if (idx >= 0) {
                        val line = current[idx]
                        _lines.value = when {
                            // An empty bubble with no final text is removed. An empty bubble with
                            // final text gets it. Streamed text always wins over result.text.
                            line.text.isBlank() && result.text.isNullOrBlank() ->
                                current.filterIndexed { i, _ -> i != idx }
                            line.text.isBlank() && !result.text.isNullOrBlank() ->
                                capped(current.toMutableList().also { it[idx] = line.copy(text = result.text!!) })
                            else -> current
                        }
                    } else if (!result.text.isNullOrBlank()) {
                        // No streamed bubble reached the UI; show the reply as one
                        // new line so it isn't dropped.
                        append(AgentLine(newId(), "assistant", result.text))
                    }
                    _pending.value = result.pending
                }
                notify = doneMessage(result, streamId)
            } catch (e: CancellationException) {
                // Stop: drop an empty streamed-reply placeholder, then let the
                // cancellation propagate.
                withContext(NonCancellable + Dispatchers.Main.immediate) {
                    val sid = streamId
                    val current = _lines.value
                    val idx = if (sid != null) current.indexOfFirst { it.id == sid } else -1
                    if (idx >= 0 && current[idx].text.isBlank()) {
                        _lines.value = current.filterIndexed { i, _ -> i != idx }
                    }
                }
                // Rethrow so the job ends as cancelled. The Throwable branch below must never
                // treat Stop as an error.
                throw e
            } catch (e: Throwable) {
                val error = AgentError.from(e)
                h.log.error(error)
                withContext(Dispatchers.Main.immediate) { _error.value = error }
                notify = app.getString(R.string.agent_notify_title) to error.display()
            } finally {
                // NonCancellable again, since this also runs on the cancellation path and must
                // still reach the main thread to reset busy.
                withContext(NonCancellable + Dispatchers.Main.immediate) {
                    // Checked on the main thread, where runs start, so a run superseded by a later
                    // run or by newChat skips the busy reset, the placeholder sweep and the
                    // notification. The newer owner has already set those, and this run must not
                    // clear its busy flag.
                    if (gen != generation) return@withContext
                    _busy.value = false
                    // Sweep out any placeholder "Thinking…" lines that never
                    // received reasoning text.
                    _lines.value = capped(_lines.value.filterNot { it.role == "reasoning" && it.text == "Thinking…" })
                    // Suppress the heads-up while the panel is open AND the phone is
                    // unlocked (the user is already watching it); if the panel is
                    // closed or the phone is locked, notify.
                    val message = notify
                    if (message != null) {
                        // The notice is sent if the panel is closed or the phone is locked. It
                        // applies to errors too, since the catch below sets notify.
                        if (!panelOpen || AgentNotify.screenLocked(app)) {
                            AgentNotify.postDone(app, message.first, message.second)
                        }
                    }
                }
            }
        }
    }

    /** Title + body for the turn-done heads-up: an error, a pending approval, the
     *  reply prefix, or a plain "done" fallback when the reply was empty. */
    private fun doneMessage(result: TurnResult, streamId: String?): Pair<String, String> {
        val app = CyraNiaApp.instance
        val title = app.getString(R.string.agent_notify_title)
        // An error takes priority over pending approvals, which take priority over the reply text.
        result.error?.let { return title to it.display() }
        if (result.pending.isNotEmpty()) {
            return title to app.getString(R.string.agent_notify_pending)
        }
        // Prefer this turn's last non-blank streamed assistant line, falling back to result.text
        // when nothing streamed.
        val reply = _lines.value.lastOrNull { it.id == streamId && it.text.isNotBlank() }?.text
            ?: result.text.orEmpty()
        // Newlines become spaces and at most 80 characters are kept. For example, a 200-character
        // reply yields its first 80 characters, trimmed.
        val snippet = reply.trim().replace("\n", " ").take(80)
        return if (snippet.isBlank()) {
            title to app.getString(R.string.agent_notify_done)
        } else {
            title to snippet
        }
    }

    /** Append a line, keeping only the most recent [KEEP_LINES]. */
    private fun append(line: AgentLine) {
        _lines.value = capped(_lines.value + line)
    }

    /**
     * Oldest lines are dropped first, so with 81 lines the first one goes.
     */
    private fun capped(lines: List<AgentLine>): List<AgentLine> =
        if (lines.size <= KEEP_LINES) lines else lines.takeLast(KEEP_LINES)

    /**
     * Lines are matched by id when streaming and finalising, so ids must differ between lines.
     */
    private fun newId(): String = System.nanoTime().toString()
}
