package app.cyrania.agent

/** A question with a header, prompt text and answer options. */
data class QuestionPrompt(val header: String, val prompt: String, val options: List<String>)
