package app.cyrania.agent

/** A pending tool call with its kind and a preview. */
data class PendingTool(val call: ToolCall, val kind: ToolKind, val preview: String)
