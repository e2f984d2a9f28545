package app.cyrania.agent

/** Prompt/completion token counts reported for a streamed turn. */
data class TokenUsage(
    val promptTokens: Int,
    val completionTokens: Int,
    /** Subset of promptTokens served from cache (0 when absent). */
    val cachedTokens: Int = 0,
    /** Subset of promptTokens written to cache (0 when absent). */
    val cacheWriteTokens: Int = 0,
)
