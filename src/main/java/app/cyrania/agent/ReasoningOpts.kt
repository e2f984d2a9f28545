package app.cyrania.agent

import kotlinx.serialization.Serializable

/** Reasoning effort option sent with the request. */
@Serializable
internal data class ReasoningOpts(val effort: String)
