package app.cyrania.agent

/** Accumulates a streamed assistant turn by index. */
internal class SseAcc {
    val content = StringBuilder()
    val reasoning = StringBuilder()
    /**
     * Sorted by index, so tool calls iterate in ascending index order.
     */
    val tools = sortedMapOf<Int, ToolCallAcc>()
    var finish: String? = null
    var usage: TokenUsage? = null
}
