package app.cyrania.agent

import kotlinx.serialization.Serializable

/** A tool call with its function payload. */
@Serializable
data class ToolCall(
    val id: String,
    val type: String = "function",
    val function: ToolCallFn,
)
