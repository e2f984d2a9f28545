package app.cyrania.agent

/** Result of truncating tool output. */
data class TruncatedTool(
    val text: String,
    val truncated: Boolean,
    /** Byte size of the full, untruncated output. */
    val originalBytes: Int,
    val originalLines: Int,
    val shownLines: Int = originalLines,
)
