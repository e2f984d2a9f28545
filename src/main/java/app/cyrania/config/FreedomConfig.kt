package app.cyrania.config

/** The full live launcher configuration (theme + settings). */
data class FreedomConfig(
    val colors: ColorTokens,
    val shell: ShellConfig,
    val home: HomeConfig,
    val agent: AgentConfig,
    val currentTheme: String,
)
