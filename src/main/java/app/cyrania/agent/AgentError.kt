package app.cyrania.agent

import java.io.IOException

/** A failed agent turn as the panel shows it and AgentLog records it. */
data class AgentError(
    val code: String,
    val message: String,
    val http: Int? = null,
    val finishReason: String? = null,
    val contextBytes: Int? = null,
) {
    /** The text the agent panel shows. */
    fun display(): String = when {
        code == "NO_KEY" -> "Add an API key to use the agent."
        code == "CONTEXT_OVERFLOW" -> "The conversation is too long for the model. Start a new chat."
        code == "NETWORK" -> "Network error: $message"
        http != null -> "HTTP $http: $message"
        else -> message
    }

    companion object {
        fun from(t: Throwable, contextBytes: Int? = null): AgentError {
            val message = t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName
            return when {
                isContextOverflow(t) -> AgentError("CONTEXT_OVERFLOW", message, contextBytes = contextBytes)
                t is HttpStatusException -> AgentError("HTTP_${t.code}", message, http = t.code, contextBytes = contextBytes)
                t is AgentTurnException -> AgentError(t.code, message, finishReason = t.finishReason, contextBytes = contextBytes)
                t is IOException || t.cause is IOException -> AgentError("NETWORK", message, contextBytes = contextBytes)
                else -> AgentError("ERROR", message, contextBytes = contextBytes)
            }
        }
    }
}

private val OVERFLOW_PHRASES = listOf(
    "context length", "context_length", "context window", "maximum context", "too many tokens",
    "prompt is too long", "prompt too long", "exceeds the context", "input is too long", "token limit",
)

/** True when a provider's error text says the prompt does not fit the model's context. */
fun isContextOverflowMessage(message: String?): Boolean {
    val m = message?.lowercase() ?: return false
    return OVERFLOW_PHRASES.any { it in m }
}

/** True for a ContextOverflowException, or an overflow message, anywhere in the cause chain. */
fun isContextOverflow(t: Throwable): Boolean {
    var cur: Throwable? = t
    while (cur != null) {
        if (cur is ContextOverflowException || isContextOverflowMessage(cur.message)) return true
        cur = cur.cause?.takeIf { it !== cur }
    }
    return false
}
