package app.cyrania.agent

import kotlinx.serialization.Serializable

/** Reasoning effort option sent with the request. */
@Serializable
data class ReasoningOpts(val effort: String)
