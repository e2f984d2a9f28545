/*
 * Pairs a ChatMessage with its nullable finish reason and optional token usage, which defaults to
 * null.
 */
package app.cyrania.agent

data class ModelReply(
    val message: ChatMessage,
    val finishReason: String?,
    val usage: TokenUsage? = null,
)
