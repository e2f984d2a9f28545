package app.cyrania.agent

/** Result of one model turn. */
data class TurnResult(
    val text: String? = null,
    val pending: List<PendingTool> = emptyList(),
    val error: AgentError? = null,
)
