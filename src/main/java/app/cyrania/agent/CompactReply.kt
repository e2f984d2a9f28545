package app.cyrania.agent

import app.cyrania.config.AgentConfig

/** Issues the compaction chat call with [cfg]'s endpoint and model, limited to
 *  [compactCfg]'s maxTokens, with tool choice forced to "none". */
internal suspend fun compactReply(
    cfg: AgentConfig,
    key: String,
    compactCfg: AgentConfig,
    compactMessages: List<ChatMessage>,
    harness: AgentHarness,
    compactSession: String,
): ModelReply = AgentChatApi.stream(
    cfg.apiBase,
    key,
    cfg.model,
    compactCfg.maxTokens,
    compactMessages,
    harness.toolDefs,
    compactSession.take(256),
    toolChoice = "none",
    onText = {},
)
