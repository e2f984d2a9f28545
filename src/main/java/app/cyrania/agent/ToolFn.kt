/*
 * Serializable description of one tool function, wrapped by ToolDef; its parameters stay a raw
 * JSON object.
 */
package app.cyrania.agent

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ToolFn(val name: String, val description: String, val parameters: JsonObject)
