/*
 * Colours both the native Android window and the pages shown in a WebView from the same colour
 * tokens. The Activity extension sets the system bar colours, the window background and the bar
 * icon contrast. The WebView extension sets the view's own background and then runs the script
 * that themeCssJs builds. That script installs a style element full of CSS custom properties and
 * rules, and it sets the page's theme-color meta tag. ApplyFreedomWindowChrome lets Compose code
 * reapply the window colours through a SideEffect. A mode of "light", in any letter case, picks
 * the light variant everywhere, and every other mode value is treated as dark.
 */
package app.cyrania.ui.theme

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import app.cyrania.config.ColorTokens
import app.cyrania.config.FreedomConfig
import org.json.JSONObject

/**
 * Converts to ARGB with toArgb and masks with 0xFFFFFF to drop the alpha byte, then formats six
 * uppercase hex digits with leading zeros. For example, 0xFF0000FF becomes "#0000FF", and a
 * translucent 0x80112233 becomes "#112233", so any transparency is lost in CSS.
 */
fun Color.toCssHex(): String =
    String.format("#%06X", 0xFFFFFF and toArgb())

/** Paints the system bars and window background with the configured background colour. */
fun Activity.applyFreedomChrome(config: FreedomConfig) {
    // The ARGB int keeps its alpha here, unlike toCssHex, and the same value feeds the status bar,
    // the navigation bar and the window background.
    val bg = config.colors.background.toArgb()
    // Both bars get the same colour as the window background so they blend into it.
    window.statusBarColor = bg
    window.navigationBarColor = bg
    // The window background shows wherever the content does not paint, for example before the
    // first frame, so it matches the bars.
    window.setBackgroundDrawable(ColorDrawable(bg))
    // Only an exact case-insensitive match of "light" gives true. Any other mode value leaves the
    // bars in their dark-background appearance.
    val light = config.colors.mode.equals("light", ignoreCase = true)
    // A true value for isAppearanceLight makes the bar icons dark so they stay readable on a light
    // background. A false value gives light icons for a dark background.
    WindowCompat.getInsetsController(window, window.decorView).apply {
        isAppearanceLightStatusBars = light
        isAppearanceLightNavigationBars = light
    }
}

/**
 * Sets the native background first so the area the page has not painted yet matches the theme. The
 * injected style belongs to the currently loaded document, so a newly loaded page has to be themed
 * again by calling this.
 */
fun WebView.applyFreedomTheme(tokens: ColorTokens) {
    setBackgroundColor(tokens.background.toArgb())
    // The null callback discards the result, and the wrapped function returns nothing anyway.
    evaluateJavascript(themeCssJs(tokens), null)
}

/**
 * Builds JavaScript source as a string and touches no view, so it can be called anywhere. The same
 * tokens always produce the same script.
 */
fun themeCssJs(tokens: ColorTokens): String {
    // Each token is reduced to #RRGGBB, so alpha from the tokens never reaches the CSS.
    val bg = tokens.background.toCssHex()
    val fg = tokens.foreground.toCssHex()
    val accent = tokens.accent.toCssHex()
    val surface = tokens.surface.toCssHex()
    val muted = tokens.muted.toCssHex()
    val red = tokens.red.toCssHex()
    // Text colour used on accent-filled surfaces such as primary buttons, the selected calendar
    // day and the incoming screen. Light mode uses white, and dark mode reuses the background
    // colour; for example, with a dark background of #101010, text on the accent is #101010.
    val onAccent = if (tokens.mode.equals("light", ignoreCase = true)) "#ffffff" else bg
    // The same mode test drives the CSS color-scheme, which tells the engine whether to draw
    // built-in controls in light or dark style.
    val scheme = if (tokens.mode.equals("light", ignoreCase = true)) "light" else "dark"
    // Tokens as CSS custom properties; base styling applies unless the page sets data-fl-own-theme.
    val css = """
:root {
  color-scheme: $scheme;
  --fl-bg: $bg;
  --fl-fg: $fg;
  --fl-accent: $accent;
  --fl-on-accent: $onAccent;
  --fl-surface: $surface;
  --fl-muted: $muted;
  --fl-red: $red;
}
html:not([data-fl-own-theme]) {
  background: var(--fl-bg);
  color-scheme: $scheme;
}
html:not([data-fl-own-theme]) body {
  margin: 0;
  background: var(--fl-bg);
  color: var(--fl-fg);
  font-family: system-ui, sans-serif;
  line-height: 1.45;
  letter-spacing: -0.01em;
}
html:not([data-fl-own-theme]) h1,
html:not([data-fl-own-theme]) h2,
html:not([data-fl-own-theme]) h3 {
  color: var(--fl-fg);
  font-weight: 650;
  letter-spacing: -0.02em;
  margin: 0;
}
html:not([data-fl-own-theme]) p,
html:not([data-fl-own-theme]) header p,
html:not([data-fl-own-theme]) .meta,
html:not([data-fl-own-theme]) .muted,
html:not([data-fl-own-theme]) #status,
html:not([data-fl-own-theme]) small {
  color: var(--fl-muted);
}
html:not([data-fl-own-theme]) a { color: var(--fl-accent); }
html:not([data-fl-own-theme]) .err { color: var(--fl-red); }
html:not([data-fl-own-theme]) .ok { color: var(--fl-accent); }
html:not([data-fl-own-theme]) button,
html:not([data-fl-own-theme]) input,
html:not([data-fl-own-theme]) textarea,
html:not([data-fl-own-theme]) select {
  font: inherit;
  color: var(--fl-fg);
  background: var(--fl-surface);
  border: 1px solid color-mix(in srgb, var(--fl-fg) 16%, transparent);
  border-radius: 10px;
}
html:not([data-fl-own-theme]) button {
  background: var(--fl-surface);
  color: var(--fl-fg);
  min-height: 48px;
  padding: 0 16px;
  font-weight: 600;
}
html:not([data-fl-own-theme]) button.fl-primary,
html:not([data-fl-own-theme]) button.fl-fab,
html:not([data-fl-own-theme]) button[type="submit"] {
  background: var(--fl-accent);
  color: var(--fl-on-accent);
  border: 0;
}
html:not([data-fl-own-theme]) button.fl-row,
html:not([data-fl-own-theme]) button.fl-icon,
html:not([data-fl-own-theme]) button.fl-ghost,
html:not([data-fl-own-theme]) button.fl-danger,
html:not([data-fl-own-theme]) button.fl-key,
html:not([data-fl-own-theme]) button.fl-cal-day,
html:not([data-fl-own-theme]) .fl-tabs button {
  background: transparent;
  color: var(--fl-fg);
  border: 0;
  box-shadow: none;
  font-weight: 500;
}
html:not([data-fl-own-theme]) button.fl-icon,
html:not([data-fl-own-theme]) button.fl-ghost {
  color: var(--fl-accent);
  font-weight: 650;
}
html:not([data-fl-own-theme]) button.fl-ghost {
  border: 1px solid color-mix(in srgb, var(--fl-accent) 35%, transparent);
}
html:not([data-fl-own-theme]) button.fl-danger {
  color: var(--fl-red);
  border: 1px solid color-mix(in srgb, var(--fl-red) 40%, transparent);
}
html:not([data-fl-own-theme]) button.fl-key {
  background: var(--fl-surface);
}
html:not([data-fl-own-theme]) button.fl-cal-day.on {
  background: var(--fl-accent);
  color: var(--fl-on-accent);
}
html:not([data-fl-own-theme]) .fl-tabs button { color: var(--fl-muted); border-radius: 0; }
html:not([data-fl-own-theme]) .fl-tabs button.on { color: var(--fl-accent); }
html:not([data-fl-own-theme]) button:disabled { opacity: 0.45; }
html:not([data-fl-own-theme]) .bubble {
  background: var(--fl-surface);
  color: var(--fl-fg);
  border-radius: 16px;
}
html:not([data-fl-own-theme]) .bubble.me {
  background: color-mix(in srgb, var(--fl-accent) 28%, var(--fl-surface));
}
html:not([data-fl-own-theme]) canvas,
html:not([data-fl-own-theme]) video {
  background: var(--fl-surface);
  border-radius: 12px;
}

.fl-app {
  display: flex;
  flex-direction: column;
  min-height: 100dvh;
  background: var(--fl-bg);
  color: var(--fl-fg);
  padding-top: env(safe-area-inset-top);
  padding-bottom: env(safe-area-inset-bottom);
  box-sizing: border-box;
}
.fl-topbar {
  display: flex;
  align-items: center;
  gap: 12px;
  padding: 12px 16px 8px;
  min-height: 56px;
  box-sizing: border-box;
}
.fl-topbar h1 { font-size: 22px; flex: 1; }
.fl-topbar .fl-ghost,
.fl-icon {
  min-width: 48px;
  min-height: 48px;
  padding: 0 12px;
  background: transparent;
  color: var(--fl-accent);
  border: 0;
  font-weight: 650;
}
.fl-search-wrap { padding: 0 16px 8px; }
.fl-search {
  width: 100%;
  box-sizing: border-box;
  min-height: 48px;
  padding: 10px 14px;
  border-radius: 24px;
  background: var(--fl-surface);
  border: 1px solid color-mix(in srgb, var(--fl-fg) 12%, transparent);
  color: var(--fl-fg);
}
.fl-scroll { flex: 1; overflow: auto; -webkit-overflow-scrolling: touch; }
.fl-list { padding: 0 8px 88px; }
.fl-section {
  padding: 12px 16px 4px;
  font-size: 13px;
  font-weight: 650;
  color: var(--fl-muted);
  letter-spacing: 0.04em;
  text-transform: uppercase;
  position: sticky;
  top: 0;
  background: var(--fl-bg);
  z-index: 1;
}
.fl-row {
  display: flex;
  align-items: center;
  gap: 12px;
  min-height: 56px;
  padding: 8px 12px;
  margin: 0 8px 2px;
  border-radius: 14px;
  background: transparent;
  color: inherit;
  text-align: left;
  width: calc(100% - 16px);
  box-sizing: border-box;
  border: 0;
  font-weight: 500;
}
.fl-row:active { background: var(--fl-surface); }
.fl-avatar {
  width: 40px;
  height: 40px;
  border-radius: 20px;
  background: var(--fl-surface);
  color: var(--fl-accent);
  display: flex;
  align-items: center;
  justify-content: center;
  font-weight: 700;
  flex-shrink: 0;
  font-size: 15px;
}
.fl-row-body { flex: 1; min-width: 0; }
.fl-row-title {
  display: block;
  overflow: hidden;
  text-overflow: ellipsis;
  white-space: nowrap;
  color: var(--fl-fg);
}
.fl-row-sub {
  display: block;
  font-size: 13px;
  color: var(--fl-muted);
  overflow: hidden;
  text-overflow: ellipsis;
  white-space: nowrap;
}
.fl-row-meta {
  font-size: 12px;
  color: var(--fl-muted);
  flex-shrink: 0;
}
.fl-fab {
  position: fixed;
  right: calc(16px + env(safe-area-inset-right));
  bottom: calc(16px + env(safe-area-inset-bottom));
  width: 56px;
  height: 56px;
  min-height: 56px;
  border-radius: 28px;
  padding: 0;
  font-size: 28px;
  line-height: 1;
  z-index: 4;
  box-shadow: 0 8px 24px color-mix(in srgb, var(--fl-fg) 18%, transparent);
}
.fl-tabs {
  display: flex;
  border-top: 1px solid color-mix(in srgb, var(--fl-fg) 10%, transparent);
  padding-bottom: env(safe-area-inset-bottom);
  background: var(--fl-bg);
}
.fl-tabs button {
  flex: 1;
  background: transparent;
  color: var(--fl-muted);
  border: 0;
  border-radius: 0;
  font-weight: 650;
}
.fl-tabs button.on { color: var(--fl-accent); }
.fl-empty {
  padding: 48px 24px;
  text-align: center;
  color: var(--fl-muted);
}
.fl-empty h2 { margin-bottom: 8px; color: var(--fl-fg); }
.fl-empty p { margin: 0 0 20px; }
.fl-banner {
  padding: 8px 16px;
  font-size: 14px;
  min-height: 0;
}
.fl-banner.err { color: var(--fl-red); }
.fl-sheet {
  position: fixed;
  inset: 0;
  background: color-mix(in srgb, var(--fl-bg) 28%, transparent);
  z-index: 6;
  display: flex;
  align-items: flex-end;
}
.fl-sheet > form,
.fl-sheet > div {
  width: 100%;
  background: var(--fl-surface);
  border-radius: 20px 20px 0 0;
  padding: 16px 16px calc(16px + env(safe-area-inset-bottom));
  box-sizing: border-box;
}
.fl-sheet h2 { margin-bottom: 12px; }
.fl-sheet label {
  display: block;
  font-size: 13px;
  color: var(--fl-muted);
  margin: 10px 0 4px;
}
.fl-sheet input,
.fl-sheet textarea,
.fl-sheet select {
  width: 100%;
  box-sizing: border-box;
  min-height: 48px;
  padding: 10px 12px;
  margin: 0;
}
.fl-actions { display: flex; gap: 8px; margin-top: 16px; flex-wrap: wrap; }
.fl-actions button { flex: 1; }
.fl-danger {
  background: transparent;
  color: var(--fl-red);
  border: 1px solid color-mix(in srgb, var(--fl-red) 40%, transparent);
}
.fl-ghost {
  background: transparent;
  color: var(--fl-accent);
  border: 1px solid color-mix(in srgb, var(--fl-accent) 35%, transparent);
}
.fl-composer {
  display: flex;
  gap: 8px;
  align-items: flex-end;
  padding: 8px 12px calc(8px + env(safe-area-inset-bottom));
  background: var(--fl-bg);
  border-top: 1px solid color-mix(in srgb, var(--fl-fg) 10%, transparent);
}
.fl-composer textarea,
.fl-composer input {
  flex: 1;
  min-height: 48px;
  max-height: 120px;
  margin: 0;
  resize: none;
}
.fl-composer button { flex-shrink: 0; }
.fl-msgs {
  flex: 1;
  overflow: auto;
  padding: 12px 12px 8px;
  display: flex;
  flex-direction: column;
  gap: 8px;
}
.fl-msgs .bubble {
  max-width: 82%;
  padding: 10px 14px;
  align-self: flex-start;
}
.fl-msgs .bubble.me { align-self: flex-end; }
.fl-badge {
  display: inline-flex;
  align-items: center;
  padding: 4px 10px;
  border-radius: 999px;
  background: var(--fl-surface);
  color: var(--fl-muted);
  font-size: 12px;
  font-weight: 650;
}
.fl-badge.on {
  background: color-mix(in srgb, var(--fl-accent) 22%, var(--fl-surface));
  color: var(--fl-accent);
}
.fl-keys {
  display: grid;
  grid-template-columns: repeat(3, 1fr);
  gap: 10px;
  padding: 16px 24px 12px;
}
.fl-key {
  min-height: 64px;
  border-radius: 32px;
  background: var(--fl-surface);
  color: var(--fl-fg);
  font-size: 24px;
  font-weight: 500;
  border: 0;
}
.fl-key small {
  display: block;
  font-size: 10px;
  letter-spacing: 0.12em;
  color: var(--fl-muted);
}
.fl-incoming {
  position: fixed;
  inset: 0;
  z-index: 8;
  background: var(--fl-accent);
  color: var(--fl-on-accent);
  display: flex;
  flex-direction: column;
  align-items: center;
  justify-content: center;
  gap: 16px;
  padding: 24px;
  text-align: center;
}
.fl-incoming h1 { color: var(--fl-on-accent); }
.fl-incoming p { color: color-mix(in srgb, var(--fl-on-accent) 80%, transparent); }
.fl-incoming .fl-actions { width: 100%; max-width: 360px; }
.fl-incoming button {
  background: var(--fl-bg);
  color: var(--fl-fg);
}
.fl-cal-grid {
  display: grid;
  grid-template-columns: repeat(7, 1fr);
  gap: 4px;
  padding: 8px 12px 16px;
}
.fl-cal-dow {
  text-align: center;
  font-size: 11px;
  color: var(--fl-muted);
  padding: 4px 0;
}
.fl-cal-day {
  min-height: 44px;
  border-radius: 12px;
  background: transparent;
  color: var(--fl-fg);
  border: 0;
  padding: 0;
  font-weight: 500;
}
.fl-cal-day.out { color: var(--fl-muted); opacity: 0.5; }
.fl-cal-day.today { box-shadow: inset 0 0 0 2px var(--fl-accent); }
.fl-cal-day.on {
  background: var(--fl-accent);
  color: var(--fl-on-accent);
}
.fl-time {
  font-size: 28px;
  font-weight: 650;
  letter-spacing: -0.03em;
  color: var(--fl-fg);
}
.hidden { display: none !important; }
""".trimIndent()
    // JSONObject.quote escapes quotes, backslashes and newlines and wraps the CSS in double
    // quotes. The result is a string literal that can be pasted straight into the script, whereas
    // the raw multi-line CSS would break the JavaScript syntax.
    val cssLiteral = JSONObject.quote(css)
    // The background hex is quoted the same way for use as the theme-color meta content.
    val bgLiteral = JSONObject.quote(bg)
    // Wrapping the script in a function keeps its variables out of the page's global scope. Any
    // earlier style element with the fixed id is removed first, so repeated calls replace the
    // theme instead of stacking copies. The style goes into head, or into the root element when
    // the document has no head yet. An existing theme-color meta tag is reused, and one is created
    // only when absent.
    return """
        (function() {
          var css = $cssLiteral;
          var bg = $bgLiteral;
          var id = 'freedom-launcher-theme';
          var old = document.getElementById(id);
          if (old) old.remove();
          var s = document.createElement('style');
          s.id = id;
          s.textContent = css;
          (document.head || document.documentElement).appendChild(s);
          var meta = document.querySelector('meta[name="theme-color"]');
          if (!meta) {
            meta = document.createElement('meta');
            meta.setAttribute('name', 'theme-color');
            (document.head || document.documentElement).appendChild(meta);
          }
          meta.setAttribute('content', bg);
        })();
    """.trimIndent()
}

/**
 * Lets a composable keep the hosting Activity's window colours in step with the config.
 */
@Composable
fun ApplyFreedomWindowChrome(config: FreedomConfig) {
    // The hosting View's context is cast with as?, so when that context is not itself an Activity
    // the cast yields null and no window change happens.
    val view = LocalView.current
    // SideEffect runs after each successful composition rather than during it. Window changes
    // therefore happen only once composition has been applied, and they are redone whenever this
    // composable recomposes, for example with a new config.
    SideEffect {
        (view.context as? Activity)?.applyFreedomChrome(config)
    }
}
