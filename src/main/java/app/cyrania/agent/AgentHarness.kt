/*
 * Drives a tool-calling chat for one session. Each public entry point (sendUser, apply, reject,
 * answer) appends user text or tool results to the shared history and then calls loop. loop sends
 * history to the model, records the reply and runs tool calls that need no approval, repeating
 * until the model gives plain text, asks questions or proposes writes. Writes and questions end
 * the turn as pending tools, and the caller must pass them back to apply, reject or answer so that
 * each tool call gets a result before the next request. The history, system prompt and last
 * prompt-token count are shared by all of these calls, so turns must not overlap. When the context
 * grows too large, compact replaces older messages with a model-written summary while keeping the
 * system messages and a recent tail.
 */
package app.cyrania.agent

import android.content.Context
import app.cyrania.CyraNiaApp
import app.cyrania.config.AgentConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Tool-calling agent loop: runs model turns, executes auto tools, surfaces writes
 * and questions for the user, and prunes or compacts the context when needed.
 */
class AgentHarness(
    private val context: Context,
    val log: AgentLog = AgentLog.create(context),
) {
    /**
     * Tool registry and executor, given the log directory; its kinds and requiresApply decide how
     * loop routes each call the model makes.
     */
    private val tools = AgentTools(context, log.dir)
    /**
     * Conversation sent to the model on every request; system messages sit at the front, and
     * compact rewrites the list in place.
     */
    private val history = mutableListOf<ChatMessage>()
    /**
     * Set once by ensureSystem; non-null means the skill prompt and the first slug line are
     * already in history at indexes 0 and 1.
     */
    private var system: String? = null
    /**
     * Last slug line added to history; noteSlug compares against it so that a new system message
     * is added only when the line changes.
     */
    private var lastSlugLine: String? = null
    /**
     * Prompt token count from the latest reply's usage, passed to overBudget; compact resets it to
     * null because the old count no longer matches the shortened history.
     */
    private var lastPromptTokens: Int? = null

    /**
     * Sorted by name so that the tool list has the same order on every request, whatever order
     * getSpecs returns.
     */
    val toolDefs: List<ToolDef> =
        tools.getSpecs().sortedBy { it.name }.map { spec ->
            ToolDef(function = ToolFn(spec.name, spec.description, spec.parameters))
        }

    val sessionId: String get() = log.sessionId

    /**
     * Starts a turn from user text. It adds the system prompt on the first call and records a slug
     * change. It logs at most 2,000 characters but stores the full text in history, then loops
     * with proactive compaction allowed on the first round.
     */
    suspend fun sendUser(
        text: String,
        onText: suspend (String) -> Unit,
        onTool: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit = {},
    ): TurnResult {
        ensureSystem()
        noteSlug()
        log.event(
            "user",
            buildJsonObject {
                put("text", text.take(2_000))
            },
        )
        history.add(ChatMessage("user", text))
        return loop(onText, onTool, onReasoning, proactiveCompact = true, anyAppliedThisTurn = false)
    }

    /** Continue after the user applies previously pending write tools. */
    suspend fun apply(
        pending: List<PendingTool>,
        onText: suspend (String) -> Unit,
        onTool: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit = {},
    ): TurnResult {
        // Set only when at least one pending write ran without throwing; loop then chooses the
        // after-writes nudge rather than the keep-working nudge if the model returns an empty
        // reply.
        var anyApplied = false
        for (p in pending) {
            onTool(toolHint(p.call, "applied"))
            // A failing write is caught and sent to the model as an "error: ..." result, so the
            // remaining writes still run and every pending call gets an answer.
            val outcome = runCatching {
                withContext(Dispatchers.IO) { tools.execute(p.call.function.name, p.call.function.arguments) }
            }
            val result = outcome.getOrElse { e -> "error: ${e.message}" }
            if (outcome.isSuccess) {
                anyApplied = true
            }
            appendToolResult(p.call, result)
        }
        // The slug is checked again after the writes and before the model is called, so any change
        // is in history for the next request.
        noteSlug()
        // proactiveCompact is false here, so on this path compaction only happens after a context
        // overflow error.
        return loop(onText, onTool, onReasoning, proactiveCompact = false, anyAppliedThisTurn = anyApplied)
    }

    /** User declined pending write tools — tool results are "rejected by user", loop continues. */
    suspend fun reject(
        pending: List<PendingTool>,
        onText: suspend (String) -> Unit,
        onTool: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit = {},
    ): TurnResult {
        // Every rejected call still gets a tool message tied to its id, so no call the model
        // issued is left without a result.
        for (p in pending) {
            onTool(toolHint(p.call, "rejected"))
            appendToolResult(p.call, "rejected by user")
        }
        return loop(onText, onTool, onReasoning, proactiveCompact = false, anyAppliedThisTurn = false)
    }

    /**
     * Only writes a session_end event; history is not cleared.
     */
    fun close() {
        log.event("session_end")
    }

    /**
     * Runs model rounds until a reply ends the turn or an error is returned. Each round prunes
     * tool bodies, sends a snapshot of history, appends the reply and runs the auto tools it
     * called. Retries after an overflow or after an empty tool_calls reply do not count as rounds.
     * Each empty-reply recovery is limited by its own flag or counter.
     */
    private suspend fun loop(
        onText: suspend (String) -> Unit,
        onTool: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit,
        proactiveCompact: Boolean,
        anyAppliedThisTurn: Boolean,
    ): TurnResult {
        // Config and key are read once per loop call, so a change made during a turn takes effect
        // from the next user action.
        val cfg = CyraNiaApp.instance.configStore.config.value.agent
        val key = AgentKeyStore.get(context)
        if (key == null) {
            // With no key nothing is sent, but tool results already appended by apply, reject or
            // answer stay in history.
            return TurnResult(error = AgentError("NO_KEY", "No OpenRouter API key").also(log::error))
        }

        // rounds counts requests against MAX_TOOL_ROUNDS. anyToolOk and anyApplied start from
        // anyAppliedThisTurn, so writes applied before this loop call count when choosing which
        // empty-reply nudge to send.
        var rounds = 0
        var retriedContextOverflow = false
        var anyToolOk = anyAppliedThisTurn
        var anyApplied = anyAppliedThisTurn
        var emptyContinueCount = 0
        var retriedEmptyToolCalls = false
        var doneToolsNudgeSent = false
        var keepWorkingNudgeSent = false

        while (true) {
            // With MAX_TOOL_ROUNDS = 24, the 25th pass through this check ends the turn with
            // MAX_ROUNDS without sending a request.
            if (rounds >= MAX_TOOL_ROUNDS) {
                return TurnResult(error = AgentError("MAX_ROUNDS", "Stopped after $MAX_TOOL_ROUNDS tool rounds").also(log::error))
            }
            rounds++

            AgentContext.pruneToolBodies(history)
            // Proactive compaction runs only on the first round of a turn started by sendUser,
            // before the request snapshot is taken.
            if (proactiveCompact && rounds == 1) maybeCompact(cfg, key)

            // A copy is sent so that the request list does not change when later steps append to
            // history; bytes measures that same snapshot for logs and errors.
            val request = history.toList()
            val bytes = contextBytes(request)
            onReasoning("Thinking…")

            val reply = try {
                withContext(Dispatchers.IO) {
                    loopReply(cfg, key, request, this@AgentHarness, onText, onReasoning)
                }
            } catch (e: CancellationException) {
                log.error(AgentError("CANCELLED", "stopped"))
                throw e
            } catch (t: Throwable) {
                // Only the first overflow in a loop call triggers compaction; a second overflow
                // falls through to the empty-reply checks and then to AgentError.from.
                if (isContextOverflow(t) && !retriedContextOverflow) {
                    retriedContextOverflow = true
                    log.event(
                        "overflow",
                        buildJsonObject {
                            put("contextBytes", bytes)
                            put("estimatedTokens", AgentContext.estimateRequest(request, toolDefs))
                        },
                    )
                    if (compact(cfg, key)) {
                        // Undoes this round's increment so that the retried request does not use
                        // up a round.
                        rounds--
                        continue
                    }
                    return TurnResult(
                        error = AgentError(
                            "COMPACT_FAILED",
                            "could not compact after context overflow",
                            contextBytes = bytes,
                        ).also(log::error),
                    )
                }
                // Empty replies are handled in this order: a silent retry for an empty tool_calls
                // reply, a keep-working nudge after reads only, an after-writes nudge and then an
                // empty stub, and finally up to MAX_EMPTY_CONTINUES generic prompts. If none of
                // these applies, the error is returned.
                val empty = t.emptyTurn()
                if (empty != null) {
                    val finish = empty.finishReason
                    // Empty reply that claims tool_calls: retry once silently without counting the round.
                    if (finish == "tool_calls" && !retriedEmptyToolCalls) {
                        retriedEmptyToolCalls = true
                        log.event(
                            "empty_retry",
                            buildJsonObject {
                                put("finishReason", finish)
                                put("contextBytes", bytes)
                            },
                        )
                        onReasoning("Empty tool_calls reply, retrying…")
                        rounds--
                        continue
                    }
                    // A "length" finish is excluded here because a cut-off reply gets the continue
                    // prompt from emptyContinuePrompt instead.
                    if (finish != "length" && anyToolOk && !anyApplied && !keepWorkingNudgeSent) {
                        // Model only ran reads and then went quiet — push it to do the work once.
                        keepWorkingNudgeSent = true
                        history.add(ChatMessage("user", KEEP_WORKING_NUDGE))
                        log.event(
                            "empty_continue",
                            buildJsonObject {
                                put("finishReason", finish ?: "")
                                put("nudge", 1)
                                put("keepWorking", true)
                                put("contextBytes", bytes)
                            },
                        )
                        onReasoning("Empty reply, continuing…")
                        continue
                    }
                    // Example: after apply ran one write, the first empty reply gets
                    // AFTER_WORK_NUDGE, and a second empty reply returns empty text rather than an
                    // error.
                    if (anyApplied && finish != "length") {
                        // Nudge once; if still empty, give a clean stub instead of an error.
                        if (!doneToolsNudgeSent) {
                            doneToolsNudgeSent = true
                            history.add(ChatMessage("user", AFTER_WORK_NUDGE))
                            log.event(
                                "empty_continue",
                                buildJsonObject {
                                    put("finishReason", finish ?: "")
                                    put("nudge", 1)
                                    put("afterTools", true)
                                    put("contextBytes", bytes)
                                },
                            )
                            onReasoning("Empty reply, continuing…")
                            continue
                        }
                        log.event(
                            "empty_done",
                            buildJsonObject {
                                put("finishReason", finish ?: "")
                                put("contextBytes", bytes)
                            },
                        )
                        // Returns an empty text with no error or pending tools; the nudge stays in
                        // history, and no assistant message was added for the empty reply.
                        return TurnResult(text = "")
                    }
                    // Example: with MAX_EMPTY_CONTINUES = 2, a third empty reply that matches no
                    // earlier case goes on to the error return below.
                    if (emptyContinueCount < MAX_EMPTY_CONTINUES) {
                        emptyContinueCount++
                        history.add(ChatMessage("user", emptyContinuePrompt(finish)))
                        log.event(
                            "empty_continue",
                            buildJsonObject {
                                put("finishReason", finish ?: "")
                                put("nudge", emptyContinueCount)
                                put("contextBytes", bytes)
                            },
                        )
                        onReasoning("Empty reply, continuing…")
                        continue
                    }
                }
                // AgentError.from gets the character size of the failed request along with the
                // throwable.
                val err = AgentError.from(t, bytes).also(log::error)
                return TurnResult(error = err)
            }

            // A usable reply resets the silent-retry flag, so a later empty tool_calls reply in
            // the same loop call can again be retried once.
            retriedEmptyToolCalls = false
            val msg = reply.message
            history.add(msg)
            // Usage is optional; when it is missing, the previous prompt count stays.
            reply.usage?.let { lastPromptTokens = it.promptTokens }

            val text = msg.content
            log.event(
                "assistant",
                buildJsonObject {
                    // Like every size logged here, textBytes is a character count rather than an
                    // encoded byte count.
                    put("textBytes", text?.length ?: 0)
                    put("finishReason", reply.finishReason ?: "")
                    put("contextBytes", bytes)
                    put("estimatedTokens", AgentContext.estimateRequest(request, toolDefs))
                    put("maxTokens", cfg.maxTokens)
                    reply.usage?.let { u ->
                        put("promptTokens", u.promptTokens)
                        put("completionTokens", u.completionTokens)
                        put("cachedTokens", u.cachedTokens)
                        put("cacheWriteTokens", u.cacheWriteTokens)
                    }
                    put("toolCalls", buildJsonArray {
                        for (c in msg.tool_calls.orEmpty()) {
                            add(
                                buildJsonObject {
                                    put("name", c.function.name)
                                    put("argBytes", c.function.arguments.length)
                                },
                            )
                        }
                    })
                },
            )

            val calls = msg.tool_calls.orEmpty()
            // A reply with no tool calls ends the turn with its text, or with an empty string if
            // the reply has no content.
            if (calls.isEmpty()) return TurnResult(text = text.orEmpty())

            // Calls are split by kind: questions; calls that are neither questions nor require
            // apply, which run now; and calls that require apply.
            val questions = calls.filter { tools.kindOf(it.function.name) == ToolKind.QUESTION }
            val autoReads = calls.filter {
                tools.kindOf(it.function.name) != ToolKind.QUESTION && !tools.requiresApply(it.function.name)
            }
            val writes = calls.filter { tools.requiresApply(it.function.name) }

            // Auto calls run one at a time in the order the model gave them, and each result is
            // appended right away, so results keep that order.
            for (call in autoReads) {
                onTool(toolHint(call))
                val outcome = runCatching {
                    withContext(Dispatchers.IO) {
                        tools.execute(call.function.name, call.function.arguments)
                    }
                }
                // An IllegalArgumentException whose message mentions json, in any case, is also
                // logged as TOOL_ARGS; in every failure case the model gets the "error: ..." text.
                val result = outcome.getOrElse { e ->
                    (e as? IllegalArgumentException)?.message?.let { m ->
                        if (m.contains("json", true)) {
                            log.error(AgentError("TOOL_ARGS", m))
                        }
                    }
                    "error: ${e.message}"
                }
                if (outcome.isSuccess) {
                    anyToolOk = true
                    // A WRITE tool that does not require apply runs here, and if it succeeds it
                    // counts as applied work when an empty-reply nudge is chosen.
                    if (tools.kindOf(call.function.name) == ToolKind.WRITE) {
                        anyApplied = true
                    }
                }
                appendToolResult(call, result)
            }
            noteSlug()

            // Writes end the turn even when auto calls ran in the same reply; those results are
            // already in history, and each write gets its result only when apply or reject runs.
            if (writes.isNotEmpty()) {
                for (call in writes) {
                    onTool(toolHint(call, "needs Apply"))
                    log.event(
                        "pending_write",
                        buildJsonObject {
                            put("name", call.function.name)
                            put("argBytes", call.function.arguments.length)
                        },
                    )
                }
                // The questions that came with them are not asked; each still gets a result, so
                // that every tool call in the next request is answered.
                for (call in questions) {
                    appendToolResult(call, "not asked: ask again after the writes are applied or rejected")
                }
                // The kind falls back to WRITE when kindOf returns null for the call's name.
                return TurnResult(
                    text = text,
                    pending = writes.map { call ->
                        PendingTool(
                            call = call,
                            kind = tools.kindOf(call.function.name) ?: ToolKind.WRITE,
                            preview = tools.preview(call.function.name, call.function.arguments),
                        )
                    },
                )
            }

            // Auto-read done; if questions pending, surface them (don't loop).
            if (questions.isNotEmpty()) {
                // Questions end the turn only when no writes came with them; answer later adds
                // their results and resumes the loop.
                for (call in questions) onTool(toolHint(call, "question"))
                return TurnResult(
                    text = text,
                    pending = questions.map { call ->
                        PendingTool(
                            call = call,
                            kind = ToolKind.QUESTION,
                            preview = tools.preview(call.function.name, call.function.arguments),
                        )
                    },
                )
            }
            // else: loop again with the tool results appended.
        }
    }

    /** Resume after the user answered question tools. */
    suspend fun answer(
        pending: List<PendingTool>,
        answers: List<String>,
        onText: suspend (String) -> Unit,
        onTool: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit = {},
    ): TurnResult {
        // Answers are matched to pending calls by position, and a missing or blank answer becomes
        // "skipped"; for example, two questions with answers ["yes"] give "yes" and "skipped".
        pending.forEachIndexed { i, p ->
            onTool(toolHint(p.call, "answered"))
            val text = answers.getOrNull(i)?.takeIf { it.isNotBlank() }
                ?: "skipped"
            appendToolResult(p.call, text)
        }
        return loop(onText, onTool, onReasoning, proactiveCompact = false, anyAppliedThisTurn = false)
    }

    /**
     * Caps the result and swaps in the overflow stub when it was truncated. It logs both the
     * original and sent sizes and appends a tool message tied to the call id. A result starting
     * with "error:" is logged as not ok, with at most 240 characters of it.
     */
    private suspend fun appendToolResult(call: ToolCall, result: String) {
        val capped = withContext(Dispatchers.IO) { truncateToolResult(result, this@AgentHarness, call) }
        val body = if (capped.truncated) {
            AgentContext.stubForOverflow(capped, call.id)
        } else {
            capped.text
        }
        log.event(
            "tool",
            buildJsonObject {
                put("name", call.function.name)
                put("resultBytes", result.length)
                put("sentBytes", body.length)
                put("truncated", capped.truncated)
                put("ok", !result.startsWith("error:"))
                if (result.startsWith("error:")) put("error", result.take(240))
            },
        )
        history.add(ChatMessage(role = "tool", content = body, tool_call_id = call.id, name = call.function.name))
    }

    /**
     * Builds a one-line progress label: the tool name, then up to 72 characters of the trimmed
     * preview with newlines flattened, then the suffix, as in "name · preview — applied".
     */
    private fun toolHint(call: ToolCall, suffix: String = ""): String {
        val preview = tools.preview(call.function.name, call.function.arguments).trim()
            .replace('\n', ' ')
            .take(72)
        return buildString {
            append(call.function.name)
            if (preview.isNotBlank()) append(" · ").append(preview)
            if (suffix.isNotBlank()) append(" — ").append(suffix)
        }
    }

    /**
     * Runs once per harness. It reads the skill prompt from assets and inserts it and the current
     * slug line at indexes 0 and 1, ahead of anything already in history.
     */
    private fun ensureSystem() {
        if (system != null) return
        val prompt = context.assets.open("agent/SKILL.md").use { it.bufferedReader().readText() }
        system = prompt
        history.add(0, ChatMessage("system", prompt))
        lastSlugLine = AgentContext.slugLine(CyraNiaApp.instance.myApps.currentSlug.value)
        history.add(1, ChatMessage("system", lastSlugLine!!))
        log.event("skill", buildJsonObject { put("bytes", prompt.length) })
    }

    /**
     * Later slug lines are appended at the end of history rather than placed in the leading system
     * block, and only when the line has changed.
     */
    private fun noteSlug() {
        val line = AgentContext.slugLine(CyraNiaApp.instance.myApps.currentSlug.value)
        if (line == lastSlugLine) return
        lastSlugLine = line
        history.add(ChatMessage("system", line))
    }

    private suspend fun maybeCompact(cfg: AgentConfig, key: String) {
        AgentContext.pruneToolBodies(history)
        // Compacts only when overBudget reports the pruned history, tool definitions and last
        // prompt count as too large for the config.
        if (!AgentContext.overBudget(history, toolDefs, cfg, lastPromptTokens)) return
        compact(cfg, key)
    }

    /**
     * Returns false and leaves history as it is when there is nothing to summarize or when the
     * summary call fails or comes back empty. On success, history becomes the leading system
     * messages, one summary message and the recent tail.
     */
    private suspend fun compact(cfg: AgentConfig, key: String): Boolean {
        AgentContext.pruneToolBodies(history)

        // systemCount is the index of the first non-system message, and everything before it is
        // kept unchanged as the prefix.
        val systemCount = AgentContext.firstNonSystem(history)
        val roughTail = AgentContext.tailStart(history, AgentContext.KEEP_RECENT_TOKENS)
        val repairedTail = AgentContext.repairTailStart(history, roughTail)
        // If the tail would start at or inside the system block, there is no middle part to
        // summarize.
        if (repairedTail <= systemCount) return false

        var tailStart = repairedTail
        if (history.getOrNull(tailStart)?.role == "tool") {
            log.error(AgentError("TRIM_ORPHAN", "compact tail started on a tool result"))
            tailStart = AgentContext.repairTailStart(history, tailStart)
            if (tailStart <= systemCount) return false
        }

        // Copies are taken because history is cleared below, and subList views of it would no
        // longer be valid.
        val prefix = history.subList(0, systemCount).toList()
        val toSummarize = history.subList(systemCount, tailStart).toList()
        val tail = history.subList(tailStart, history.size).toList()
        if (toSummarize.isEmpty()) return false

        val summarizeMessages = buildList {
            addAll(prefix)
            addAll(toSummarize)
            add(ChatMessage("user", AgentContext.COMPACT_PROMPT))
        }
        // The summary request's maxTokens is the smaller of the configured value and
        // SUMMARY_MAX_TOKENS; the rest of the config is copied unchanged.
        val summarizeCfg = cfg.copy(maxTokens = minOf(cfg.maxTokens, AgentContext.SUMMARY_MAX_TOKENS))
        val overflowRetry = AgentContext.overBudget(summarizeMessages, toolDefs, summarizeCfg, lastPromptTokens)
        // If the summary request would still be over budget, the middle messages are flattened by
        // serializeForSummary into one user message after the prefix, and that request uses a
        // separate session id.
        val sendMessages = if (overflowRetry) {
            prefix + ChatMessage(
                "user",
                AgentContext.serializeForSummary(toSummarize) + "\n\n" + AgentContext.COMPACT_PROMPT,
            )
        } else {
            summarizeMessages
        }
        val session = if (overflowRetry) "$sessionId-compact" else sessionId

        val reply = runCatching {
            withContext(Dispatchers.IO) {
                compactReply(cfg, key, summarizeCfg, sendMessages, this@AgentHarness, session)
            }
        }.getOrElse { t ->
            if (t is CancellationException) throw t
            // Cancellation is rethrown just above; any other failure is logged with its message,
            // or the class name, cut to 300 characters, and history is left as it was.
            log.event("compact_failed", buildJsonObject { put("message", (t.message ?: t.javaClass.simpleName).take(300)) })
            return false
        }
        val summaryText = reply.message.content?.trim().orEmpty()
        if (summaryText.isEmpty()) {
            log.event("compact_failed", buildJsonObject { put("message", "empty summary") })
            return false
        }

        // The summary takes the assistant role when the tail starts with a user message and the
        // user role otherwise, so that it does not have the same role as the first tail message.
        val summary = ChatMessage(
            role = if (tail.firstOrNull()?.role == "user") "assistant" else "user",
            content = AgentContext.wrapCheckpoint(summaryText),
        )
        history.clear()
        history.addAll(prefix)
        history.add(summary)
        history.addAll(tail)
        lastPromptTokens = null

        log.event(
            "compact",
            buildJsonObject {
                put("headMessages", toSummarize.size)
                put("tailMessages", tail.size)
                put("summaryBytes", summaryText.length)
                reply.usage?.let { u ->
                    put("promptTokens", u.promptTokens)
                    put("cachedTokens", u.cachedTokens)
                }
            },
        )
        return true
    }

    /**
     * Sums the character lengths of content, name and each tool call's name and arguments; it is a
     * size for logs and errors, not a token count.
     */
    private fun contextBytes(messages: List<ChatMessage> = history): Int =
        messages.sumOf { message ->
            (message.content?.length ?: 0) +
                (message.name?.length ?: 0) +
                (message.tool_calls?.sumOf { it.function.name.length + it.function.arguments.length } ?: 0)
        }

    companion object {
        /**
         * MAX_TOOL_ROUNDS caps counted model requests per loop call, and MAX_EMPTY_CONTINUES caps
         * the generic empty-reply prompts.
         */
        private const val MAX_TOOL_ROUNDS = 24
        private const val MAX_EMPTY_CONTINUES = 2
        private const val AFTER_WORK_NUDGE =
            "You returned no text after writes. If the user's request is not finished, call the next tools now. " +
                "If it is finished, write one or two short sentences (minimum one). Do not return empty."
        private const val KEEP_WORKING_NUDGE =
            "You only read or listed files and then returned empty. The user's request is not done. " +
                "Call tools now and make the changes. Do not stop after listing files. Do not return empty."

        /**
         * A "length" finish asks the model to continue its cut-off output; any other reason,
         * including null, gets the generic prompt to do the work or give a short answer.
         */
        private fun emptyContinuePrompt(finishReason: String?): String =
            if (finishReason == "length") {
                "Your last reply was cut off (max tokens) with no text and no tool calls. " +
                    "Continue from where you left off: call a tool or write the next output."
            } else {
                "The user's request is not finished. Call tools now and do the work. " +
                    "If you are done, write one or two short sentences (minimum one). Do not return empty."
            }

        /**
         * Finds the [AgentTurnException] with code "EMPTY_MODEL" in this throwable
         * or its cause chain.
         */
        private fun Throwable.emptyTurn(): AgentTurnException? {
            var cur: Throwable? = this
            while (cur != null) {
                if (cur is AgentTurnException && cur.code == "EMPTY_MODEL") return cur
                cur = cur.cause
            }
            return null
        }

        /**
         * Same as calling the constructor, which creates the default AgentLog for the context.
         */
        fun newChat(context: Context): AgentHarness =
            AgentHarness(context)
    }
}
