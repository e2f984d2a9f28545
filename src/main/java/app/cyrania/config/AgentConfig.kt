package app.cyrania.config

/**
 * Agent settings: API base, model and token limits.
 */
data class AgentConfig(
    /** Base URL of the agent API. */
    val apiBase: String,
    val model: String,
    val maxTokens: Int,
    val contextWindow: Int,
)
