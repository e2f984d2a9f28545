package app.cyrania.agent

/** One message of the conversation the harness keeps; AgentChatApi turns it into [ApiChatMessage]. */
data class ChatMessage(
    val role: String,
    val content: String? = null,
    val tool_calls: List<ToolCall>? = null,
    val tool_call_id: String? = null,
    val name: String? = null,
)
