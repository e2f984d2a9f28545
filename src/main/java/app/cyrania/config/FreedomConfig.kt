/*
 * Defines the immutable config snapshot and the parsers that turn flat key/value maps into it.
 * Each parser looks up keys with a built-in fallback, then clamps numeric fields to fixed ranges,
 * so an empty map yields the defaults.
 */
package app.cyrania.config

import androidx.compose.ui.graphics.Color

/** The full live launcher configuration (theme + settings). */
data class FreedomConfig(
    val colors: ColorTokens,
    val shell: ShellConfig,
    val home: HomeConfig,
    val agent: AgentConfig,
    val currentTheme: String,
)

/**
 * Accepts RGB, RRGGBB or AARRGGBB hex with an optional leading #. Any other length, or non-hex
 * digits, returns the fallback.
 */
fun parseColor(hex: String, fallback: Color): Color {
    var value = hex.trim().removePrefix("#")
    /**
     * Short form doubles each digit, e.g. "f0a" becomes "ff00aa".
     */
    if (value.length == 3) value = value.map { "$it$it" }.joinToString("")
    val argb = when (value.length) {
        // Six digits get full opacity, so 7AA2F7 becomes 0xFF7AA2F7.
        6 -> value.toLongOrNull(16)?.let { 0xFF000000 or it }
        8 -> value.toLongOrNull(16)
        else -> null
    }
    /**
     * toInt keeps the low 32 bits, so 0xFF7AA2F7 becomes a negative Int with the same ARGB bits.
     */
    return argb?.let { Color(it.toInt()) } ?: fallback
}

// ---- Parsing -------------------------------------------------------------

fun parseColors(map: Map<String, String>): ColorTokens = ColorTokens(
    mode = Toml.str(map, "mode", "dark"),
    background = parseColor(Toml.str(map, "background", ""), Color(0xFF1A1B26)),
    surface = parseColor(Toml.str(map, "surface", ""), Color(0xFF16161E)),
    foreground = parseColor(Toml.str(map, "foreground", ""), Color(0xFFC0CAF5)),
    muted = parseColor(Toml.str(map, "muted", ""), Color(0xFF565F89)),
    accent = parseColor(Toml.str(map, "accent", ""), Color(0xFF7AA2F7)),
    red = parseColor(Toml.str(map, "red", ""), Color(0xFFF7768E)),
)

/**
 * Out-of-range values are clamped rather than rejected, e.g. recents_count 12 gives 8 and
 * type_scale 2.0 gives 1.4.
 */
fun parseShell(map: Map<String, String>): ShellConfig = ShellConfig(
    dockRadiusDp = Toml.float_(map, "dock_radius", 28f),
    dockAlpha = Toml.float_(map, "dock_alpha", 0.35f).coerceIn(0f, 1f),
    searchCenter = Toml.bool(map, "search_center", true),
    wallpaperColor = parseColor(Toml.str(map, "wallpaper", ""), Color(0xFF0A0A14)),
    typeScale = Toml.float_(map, "type_scale", 1.0f).coerceIn(0.8f, 1.4f),
    recentsCount = Toml.int_(map, "recents_count", 4).coerceIn(1, 8),
)

fun parseHome(map: Map<String, String>): HomeConfig {
    // Not clamped. This value is also the default for agent_open_dp, so one key sets both.
    val searchHeight = Toml.float_(map, "search_open_dp", 240f)
    val searchSnap = Toml.float_(map, "search_snap", 0.42f).coerceIn(0.2f, 0.8f)
    return HomeConfig(
        swipeOpenDp = searchHeight,
        snapFraction = searchSnap,
        // Agent defaults to the search interface's settings (one knob).
        agentOpenDp = Toml.float_(map, "agent_open_dp", searchHeight),
        agentSnapFraction = Toml.float_(map, "agent_snap", searchSnap).coerceIn(0.2f, 0.8f),
    )
}

/**
 * A max_tokens of 100 is raised to 256.
 */
fun parseAgent(map: Map<String, String>): AgentConfig = AgentConfig(
    apiBase = Toml.str(map, "api_base", "https://openrouter.ai/api/v1"),
    model = Toml.str(map, "model", "z-ai/glm-5.3-flash:nitro"),
    maxTokens = Toml.int_(map, "max_tokens", 16384).coerceIn(256, 32768),
    contextWindow = Toml.int_(map, "context_window", 128000).coerceIn(8000, 2000000),
)
