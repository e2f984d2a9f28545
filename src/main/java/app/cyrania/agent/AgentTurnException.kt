package app.cyrania.agent

/** Ends the whole agent turn; carries an error code, message and optional finish reason. */
class AgentTurnException(
    val code: String,
    override val message: String,
    val finishReason: String? = null,
) : RuntimeException(message)
