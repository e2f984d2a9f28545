package app.cyrania.agent

/**
 * Truncates [result] for [call], writing the full text to the session log's
 * tool-out store when truncation occurred.
 */
internal fun truncateToolResult(result: String, harness: AgentHarness, call: ToolCall): TruncatedTool {
    val cut = AgentContext.truncateTool(result)
    // Only a truncated result is saved in full, keyed by the call's id.
    if (cut.truncated) harness.log.writeToolOut(call.id, result)
    return cut
}
