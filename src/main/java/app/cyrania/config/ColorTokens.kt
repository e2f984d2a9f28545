package app.cyrania.config

import androidx.compose.ui.graphics.Color

/**
 * Resolved color tokens together with their appearance mode.
 */
data class ColorTokens(
    val mode: String,
    val background: Color,
    val surface: Color,
    val foreground: Color,
    val muted: Color,
    val accent: Color,
    val red: Color,
)
