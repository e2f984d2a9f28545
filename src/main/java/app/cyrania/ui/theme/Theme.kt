/*
 * Builds the app's Material theme from a FreedomConfig, taking colors from its colors section and
 * text sizes from shell.typeScale. AppFreedomTheme collects the live config from the app's config
 * store and passes it to FreedomTheme, so the UI recomposes when that config changes. FreedomTheme
 * publishes the config through LocalFreedomConfig, wraps content in MaterialTheme, applies the
 * window chrome, then sets the default content color.
 */
package app.cyrania.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import app.cyrania.CyraNiaApp
import app.cyrania.config.ConfigStore
import app.cyrania.config.FreedomConfig

/**
 * A static local, so when a new config is provided the whole subtree under the provider
 * recomposes; ConfigStore.defaults() is used only where nothing is provided.
 */
val LocalFreedomConfig = staticCompositionLocalOf { ConfigStore.defaults() }

@Composable
fun AppFreedomTheme(content: @Composable () -> Unit) {
	// Seeding collection with the store's current value means the first composition already uses
	// the live config.
	val config by CyraNiaApp.instance.configStore.config.collectAsState(
		CyraNiaApp.instance.configStore.config.value
	)
	FreedomTheme(config = config, content = content)
}

@Composable
fun FreedomTheme(
	config: FreedomConfig = LocalFreedomConfig.current,
	content: @Composable () -> Unit,
) {
	val c = config.colors
	// Any mode other than "light" (case ignored), including empty or unknown text, selects the
	// dark scheme.
	val dark = !c.mode.equals("light", ignoreCase = true)
	val colors = if (dark) {
		darkColorScheme(
			primary = c.accent,
			onPrimary = c.background,
			secondary = c.muted,
			onSecondary = c.background,
			background = c.background,
			onBackground = c.foreground,
			surface = c.surface,
			onSurface = c.foreground,
			surfaceVariant = c.surface,
			onSurfaceVariant = c.muted,
			error = c.red,
			onError = c.foreground,
			outline = c.muted,
		)
	} else {
		lightColorScheme(
			primary = c.accent,
			onPrimary = c.background,
			secondary = c.muted,
			onSecondary = c.background,
			background = c.background,
			onBackground = c.foreground,
			surface = c.surface,
			onSurface = c.foreground,
			surfaceVariant = c.surface,
			onSurfaceVariant = c.muted,
			error = c.red,
			onError = c.foreground,
			outline = c.muted,
		)
	}
	val scale = config.shell.typeScale
	// Reads the enclosing MaterialTheme's typography, so under an outer FreedomTheme the sizes are
	// scaled again.
	val base = MaterialTheme.typography
	// Only titleLarge gets a bump: a 22sp title at scale 1.2 becomes (22 + 2) × 1.2 = 28.8sp.
	val typo = Typography(
		displayLarge = base.displayLarge.scaleStyle(scale),
		displayMedium = base.displayMedium.scaleStyle(scale),
		displaySmall = base.displaySmall.scaleStyle(scale),
		headlineLarge = base.headlineLarge.scaleStyle(scale),
		headlineMedium = base.headlineMedium.scaleStyle(scale),
		headlineSmall = base.headlineSmall.scaleStyle(scale),
		titleLarge = base.titleLarge.scaleStyle(scale, bump = 2f),
		titleMedium = base.titleMedium.scaleStyle(scale),
		titleSmall = base.titleSmall.scaleStyle(scale),
		bodyLarge = base.bodyLarge.scaleStyle(scale),
		bodyMedium = base.bodyMedium.scaleStyle(scale),
		bodySmall = base.bodySmall.scaleStyle(scale),
		labelLarge = base.labelLarge.scaleStyle(scale),
		labelMedium = base.labelMedium.scaleStyle(scale),
		labelSmall = base.labelSmall.scaleStyle(scale),
	)
	CompositionLocalProvider(LocalFreedomConfig provides config) {
		MaterialTheme(colorScheme = colors, typography = typo) {
			ApplyFreedomWindowChrome(config)
			// Text and icons that set no color fall back to the config's foreground through
			// onSurface.
			CompositionLocalProvider(LocalContentColor provides colors.onSurface, content = content)
		}
	}
}

// Adds bump to the font size in sp, then multiplies the result by scale.
private fun TextStyle.scaleStyle(scale: Float, bump: Float = 0f): TextStyle {
	// For example 16sp at scale 1.25 with no bump gives 20sp.
	val size = (fontSize.value + bump) * scale
	return copy(fontSize = size.sp)
}
