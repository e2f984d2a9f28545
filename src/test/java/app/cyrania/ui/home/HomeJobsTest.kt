/*
 * Robolectric Compose tests of HomeActivity as a launcher: swipe paging, pull-down search, the
 * recents dock, header buttons and intents delivered to a home that is already running. launch
 * idles past the gesture delay before any swipe, because earlier gestures do nothing. nextStarted
 * pops the next queued started-activity intent from the application shadow, so each call consumes
 * one, and the tests read them in the order the clicks happened. Apps are seeded through
 * TestHost.install for web apps and addNativeApp for native ones. The native ones are labelled by
 * package name in these checks.
 */
package app.cyrania.ui.home

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import app.cyrania.TestHost
import app.cyrania.agent.AgentKeyStore
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.ui.dashboard.DashboardActivity
import app.cyrania.ui.host.WebViewHostActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestHost.setUp()

    /**
     * Uses the default launch intent unless a test passes its own.
     */
    private fun launch(intent: Intent? = null): ActivityScenario<HomeActivity> {
        val scenario = if (intent == null) ActivityScenario.launch(HomeActivity::class.java) else ActivityScenario.launch(intent)
        // Gestures open 450 ms after the activity resumes.
        TestHost.idle(500)
        compose.waitForIdle()
        return scenario
    }

    private fun nextStarted(): Intent = shadowOf(TestHost.app).nextStartedActivity

    @Test fun pagesShowDockSlotsThenWebAndNativeApps() {
        TestHost.install("Notes", "https://notes.example", mapOf(Capability.NOTIFY to GrantLevel.WHILE_USING))
        TestHost.addNativeApp("com.example.clock", "com.example.clock.Main")
        launch()
        // Four empty dock slots (shell.recentsCount) and nothing else clickable on page 0.
        assertEquals(4, compose.onAllNodes(hasClickAction() and isNotEnabled()).fetchSemanticsNodes().size)
        compose.onRoot().performTouchInput { swipeLeft() }
        // Native rows can appear after the page does, so this waits up to 5 s for the clock's
        // label.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("com.example.clock")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Notes").assertExists()
        compose.onNodeWithText("My Apps").assertExists()
    }

    @Test fun pullOpensSearchAndTypedQueryOpensTheWebApp() {
        val notes = TestHost.install("Notes", "https://notes.example", mapOf(Capability.NOTIFY to GrantLevel.WHILE_USING))
        TestHost.addNativeApp("com.example.notepad", "com.example.notepad.Main")
        launch()
        compose.onRoot().performTouchInput { swipeDown() }
        compose.waitForIdle()
        // Typing into the only node with a set-text action, which is the search field opened by
        // the pull.
        compose.onNode(hasSetTextAction()).performTextInput("note")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("com.example.notepad")).fetchSemanticsNodes().isNotEmpty() }
        // Web apps come before native ones.
        val rows = compose.onAllNodes(hasClickAction() and !hasSetTextAction() and hasText("ote", substring = true)).fetchSemanticsNodes()
            .map { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text } }
        // Exactly two rows, the first naming Notes and the second not: web result, then native.
        assertEquals(listOf(true, false), rows.map { "Notes" in it })
        // Scrolling the results is no tap on empty space: the search stays open.
        compose.onNodeWithText("com.example.notepad").performTouchInput { swipeDown() }
        compose.waitForIdle()
        compose.onNode(hasSetTextAction()).assertExists()
        compose.onNodeWithText("Notes").performClick()
        val opened = nextStarted()
        assertEquals(WebViewHostActivity::class.java.name, opened.component?.className)
        // A web app opens in WebViewHostActivity, identified by its id extra.
        assertEquals(notes.id, opened.getStringExtra(WebViewHostActivity.EXTRA_WEB_APP_ID))
    }

    @Test fun openedNativeAppIsRecordedAndShowsInTheDock() {
        TestHost.addNativeApp("com.example.clock", "com.example.clock.Main")
        launch()
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("com.example.clock")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("com.example.clock").performClick()
        val opened = nextStarted()
        assertEquals("com.example.clock.Main", opened.component?.className)
        // A native app starts through its explicit launcher component with exactly one category.
        assertEquals(Intent.CATEGORY_LAUNCHER, opened.categories.single())
        compose.onRoot().performTouchInput { swipeRight() }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("com.example.clock")).fetchSemanticsNodes().isNotEmpty() }
        // Back on page 0 the clock now fills one slot, so free slots drop from 4 to 3.
        assertEquals(3, compose.onAllNodes(hasClickAction() and isNotEnabled()).fetchSemanticsNodes().size)
    }

    @Test fun headerButtonsOpenDashboardSettingsProjectsAndAgent() {
        // Stores a key before launch so the agent sheet skips its key prompt.
        AgentKeyStore.set(TestHost.app, "sk-test")
        launch()
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.waitForIdle()
        // The header buttons are on the second page, reached by the swipe above.
        compose.onNodeWithText("Dashboard").performClick()
        assertEquals(DashboardActivity::class.java.name, nextStarted().component?.className)
        compose.onNodeWithContentDescription("Settings").performClick()
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().action)
        compose.onNodeWithText("My Apps").performClick()
        // My Apps opens the dashboard on the projects tab; -1 would mean the extra is missing.
        assertEquals(DashboardActivity.TAB_PROJECTS, nextStarted().getIntExtra(DashboardActivity.EXTRA_TAB, -1))
        compose.onNodeWithContentDescription("AI Assistant").performClick()
        compose.waitForIdle()
        // With a stored key the sheet shows the thread, not the key prompt.
        compose.onNodeWithText("Send").assertExists()
    }

    @Test fun homePressClosesSearchAndOpenAgentExtraOpensTheSheet() {
        // buildActivity gives a controller whose newIntent delivers intents to the running home,
        // as pressing Home does.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        TestHost.idle(500)
        compose.onRoot().performTouchInput { swipeDown() }
        compose.waitForIdle()
        compose.onNode(hasSetTextAction()).assertExists()
        home.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        TestHost.idle(500)
        compose.waitForIdle()
        // Zero text fields means the Home intent closed the search.
        assertEquals(0, compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
        // EXTRA_OPEN_AGENT on a new intent opens the agent sheet on the running activity.
        home.newIntent(Intent(TestHost.app, HomeActivity::class.java).putExtra(HomeActivity.EXTRA_OPEN_AGENT, true))
        compose.waitForIdle()
        // No key is stored, so the sheet asks for one.
        compose.onNodeWithText("Save key").assertExists()
        compose.onNode(hasContentDescription("Close")).assertExists()
    }
}
