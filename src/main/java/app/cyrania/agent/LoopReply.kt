package app.cyrania.agent

import app.cyrania.config.AgentConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Issues the loop's per-iteration chat request. Callbacks are dispatched onto
 *  the main thread before the caller's handlers see them. */
internal suspend fun loopReply(
    cfg: AgentConfig,
    key: String,
    projected: List<ChatMessage>,
    harness: AgentHarness,
    onText: suspend (String) -> Unit,
    onReasoning: suspend (String) -> Unit,
): ModelReply = AgentChatApi.stream(
    cfg.apiBase,
    key,
    cfg.model,
    cfg.maxTokens,
    projected,
    harness.toolDefs,
    harness.sessionId,
    onText = { t -> withContext(Dispatchers.Main) { onText(t) } },
    onReasoning = { t -> withContext(Dispatchers.Main) { onReasoning(t) } },
)
