package app.cyrania.agent

import kotlinx.serialization.Serializable

/** Function tool definition. */
@Serializable
data class ToolDef(val type: String = "function", val function: ToolFn)
