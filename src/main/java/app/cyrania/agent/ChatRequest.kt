/*
 * Defines a serializable chat request body: model and messages are required, while tools, token
 * limit, streaming, session and reasoning settings are optional and default to null.
 */
package app.cyrania.agent

import kotlinx.serialization.Serializable

@Serializable
data class ChatRequest(
    val model: String,
    val messages: List<ApiChatMessage>,
    val tools: List<ApiToolDef>? = null,
    val tool_choice: String? = null,
    val max_tokens: Int? = null,
    val stream: Boolean? = null,
    val stream_options: StreamOpts? = null,
    val session_id: String? = null,
    val reasoning: ReasoningOpts? = null,
)
