package app.cyrania.config

import androidx.compose.ui.graphics.Color

/** Home shell settings from shell.toml: dock shape, search placement, wallpaper, type scale, recents. */
data class ShellConfig(
    val dockRadiusDp: Float,
    val dockAlpha: Float,
    val searchCenter: Boolean,
    val wallpaperColor: Color,
    val typeScale: Float,
    val recentsCount: Int,
)
