/*
 * Unit tests for the small TOML reader and its typed getters, and for the parseShell, parseColors
 * and parseHome functions, which clamp values that are out of range and fall back to defaults for
 * values that cannot be parsed.
 */
package app.cyrania.config

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test

class TomlTest {
    @Test fun parsesQuotedBareAndCommentedValuesUnderTables() {
        val map = Toml.parse(
            """
            # a comment
            mode = "dark"   # trailing comment
            label = 'it''s # not a comment'
            [dock]
            radius = 12.5
            """.trimIndent(),
        )
        assertEquals("dark", Toml.str(map, "mode", "x"))
        // Keys under a [dock] table are stored as "dock.radius", and values are kept as raw
        // strings.
        assertEquals("12.5", map["dock.radius"])
        // int_ turns "12.5" into 12.
        assertEquals(12, Toml.int_(map, "dock.radius", 0))
        // A missing key yields the default that was passed in.
        assertEquals(true, Toml.bool(map, "missing", true))
    }

    @Test fun configValuesAreClampedAndBadValuesFallBack() {
        // 99 is clamped down to 8 and -1 up to 0; "x" cannot be read, so type_scale stays 1.0; the
        // short form "#abc" expands each digit twice, giving AABBCC.
        val shell = parseShell(mapOf("recents_count" to "99", "dock_alpha" to "-1", "type_scale" to "x", "wallpaper" to "#abc"))
        assertEquals(8, shell.recentsCount)
        assertEquals(0f, shell.dockAlpha)
        assertEquals(1.0f, shell.typeScale)
        assertEquals(Color(0xFFAABBCC), shell.wallpaperColor)
        // "#12" is not a valid colour, so accent keeps its default.
        assertEquals(Color(0xFF7AA2F7), parseColors(mapOf("accent" to "#12")).accent)
        // The agent sheet's snap follows the search snap unless set.
        assertEquals(0.5f, parseHome(mapOf("search_snap" to "0.5")).agentSnapFraction)
    }
}
