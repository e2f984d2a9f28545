/*
 * Serializable record of one tool call: the function name plus its arguments, kept as an unparsed
 * string.
 */
package app.cyrania.agent

import kotlinx.serialization.Serializable

@Serializable
data class ToolCallFn(val name: String, val arguments: String)
