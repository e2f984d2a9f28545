package app.cyrania.agent

/** One line of the visible chat transcript. */
data class AgentLine(val id: String, val role: String, val text: String)
