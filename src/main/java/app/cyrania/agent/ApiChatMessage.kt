package app.cyrania.agent

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Wire form of a chat message; content is a text-part array or null. */
@Serializable
data class ApiChatMessage(
    val role: String,
    val content: JsonElement? = null,
    val tool_call_id: String? = null,
    val name: String? = null,
    val tool_calls: List<ToolCall>? = null,
)

/** Wire form of a tool definition. The type is always sent, since the API requires it. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ApiToolDef(
    @EncodeDefault val type: String = "function",
    val function: ToolFn,
    val cache_control: CacheControl? = null,
)

/** Prompt-caching marker, e.g. "ephemeral". */
@Serializable
data class CacheControl(val type: String)

/** Streamed fragments of one tool call, merged by index until the reply ends. */
internal class ToolCallAcc(
    var id: String? = null,
    var name: String = "",
    var arguments: String = "",
)
