package app.cyrania.agent

import kotlinx.serialization.json.JsonObject

/** What a tool declares: a name, description, parameters and kind. */
data class ToolSpec(
    val name: String,
    val description: String,
    val parameters: JsonObject,
    val kind: ToolKind,
)
