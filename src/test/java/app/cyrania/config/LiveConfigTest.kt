/*
 * Checks that the config store reacts to TOML files edited directly on disk by reloading them and
 * restyling the home screen live. Keys a file leaves out keep their defaults. The second test
 * covers theme switching and checks that each reset, whether of everything or of one file, leaves
 * its own backup in filesDir.
 */
package app.cyrania.config

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.cyrania.TestHost
import app.cyrania.ui.home.HomeActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveConfigTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Read through TestHost.app on every use, because fields are initialised before setUp runs.
     */
    private val store get() = TestHost.app.configStore

    @Before fun setUp() = TestHost.setUp()

    @Test fun editedFilesRestyleTheHomeScreenLiveAndMissingKeysFallBack() {
        ActivityScenario.launch(HomeActivity::class.java)
        TestHost.idle(500)
        // Empty recents slots are counted as nodes that have a click action but are disabled; with
        // the defaults there are 4.
        val emptySlots = { compose.onAllNodes(hasClickAction() and isNotEnabled()).fetchSemanticsNodes().size }
        TestHost.await { emptySlots() == 4 }
        // An edit on disk, not through the store: the file watcher reloads it.
        File(store.root, "shell.toml").writeText("recents_count = 6\n")
        // Writing recents_count = 6 to the file raises the slot count to 6 with no further call.
        TestHost.await { emptySlots() == 6 }
        File(store.root, "colors.toml").writeText("background = \"#102030\"\n")
        // The hex colour in the file becomes an opaque Color; the store reloads it asynchronously,
        // so the test waits for it.
        TestHost.await { store.config.value.colors.background == Color(0xFF102030) }
        // Keys the files leave out keep their defaults.
        assertEquals(ConfigStore.defaults().colors.accent, store.config.value.colors.accent)
        assertEquals(ConfigStore.defaults().shell.dockRadiusDp, store.config.value.shell.dockRadiusDp)
    }

    @Test fun themeSetSwitchesColorsAndEachResetKeepsItsOwnBackup() {
        assertTrue(store.themes().containsAll(listOf("paper", "tokyo-night")))
        // Switching to "paper" sets the colour mode to light and replaces the background.
        store.setTheme("paper")
        assertEquals("light", store.config.value.colors.mode)
        assertEquals(Color(0xFFF7F5EF), store.config.value.colors.background)
        // The full reset and the reset of shell.toml each leave a separate config.bak.* file, so
        // there are 2 backups.
        store.reset()
        store.reset("shell.toml")
        val backups = TestHost.app.filesDir.listFiles()!!.filter { it.name.startsWith("config.bak.") }
        assertEquals(2, backups.size)
        // After the resets the current theme is tokyo-night again.
        assertEquals("tokyo-night", store.config.value.currentTheme)
    }
}
