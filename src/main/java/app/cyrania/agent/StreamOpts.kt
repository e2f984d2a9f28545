package app.cyrania.agent

import kotlinx.serialization.Serializable

/** Stream options; include_usage opts in to the final usage chunk. */
@Serializable
data class StreamOpts(val include_usage: Boolean)
