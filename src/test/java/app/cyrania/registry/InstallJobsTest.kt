/*
 * Exercises the install flows through the real Compose screens. A URL typed on the home screen
 * fetches a manifest from a local server and leads to the consent screen, where each capability
 * can be unchecked. A manifest without capabilities shows an error and installs nothing. A local
 * project opens from the dashboard, goes through consent on first use, and is then served from its
 * own origin. Robolectric only records started activities, so each test launches the next one
 * itself from nextStarted().
 */
package app.cyrania.registry

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import app.cyrania.TestHost
import app.cyrania.TestHost.get
import app.cyrania.TestHost.url
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.ui.consent.ConsentActivity
import app.cyrania.ui.dashboard.DashboardActivity
import app.cyrania.ui.home.HomeActivity
import app.cyrania.ui.host.WebViewHostActivity
import app.cyrania.ui.workspace.WorkspaceLaunchActivity
import app.cyrania.workspace.MyAppsStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class InstallJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestHost.setUp()

    /**
     * Pops the next recorded activity start, so each call consumes one start.
     */
    private fun nextStarted(): Intent = shadowOf(TestHost.app).nextStartedActivity

    /** Types [url] into the all-apps page's field and presses Add. */
    private fun addFromHome(url: String) {
        ActivityScenario.launch(HomeActivity::class.java)
        TestHost.idle(500)
        // The all-apps page with the URL field sits one swipe to the left of the first home page.
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.waitForIdle()
        compose.onNode(hasSetTextAction()).performTextInput(url)
        compose.onNodeWithText("Add").performClick()
    }

    @Test fun urlInstallsWithChosenGrantsAndOpens() {
        // start_url is relative and is resolved against the server; two capabilities are
        // requested, notify and contacts.
        val manifest = """{"name":"Notes","start_url":"/app/","requiredCapabilities":["notify","contacts"]}"""
        val server = TestHost.serve(mapOf("/manifest.json" to Triple(200, "application/json", manifest)))
        try {
            addFromHome(server.url("/"))
            // The fetch runs in the background, so the test waits until the consent activity has
            // been started.
            compose.waitUntil(5_000) { shadowOf(TestHost.app).peekNextStartedActivity() != null }
            val consent = nextStarted()
            assertEquals(ConsentActivity::class.java.name, consent.component?.className)
            ActivityScenario.launch<ConsentActivity>(consent)
            // Tapping the capability's text alone must leave its row in place.
            compose.onNodeWithText("Read and change contacts", substring = true).performClick()
            compose.onNode(hasText("Read and change contacts", substring = true)).assertExists()
            // Unchecking happens through the checkbox beside the title.
            compose.onAllNodes(androidx.compose.ui.test.isToggleable())[1].performClick()
            compose.onNodeWithText("Consent and install").performClick()
            compose.waitUntil(5_000) { shadowOf(TestHost.app).peekNextStartedActivity() != null }
            val opened = nextStarted()
            assertEquals(WebViewHostActivity::class.java.name, opened.component?.className)
            val app = runBlocking { TestHost.repo.allApps() }.single()
            assertEquals(app.id, opened.getStringExtra(WebViewHostActivity.EXTRA_WEB_APP_ID))
            // The stored start URL is "/app/" resolved against the test server's address.
            assertEquals(server.url("/app/"), app.startUrl)
            runBlocking {
                assertEquals(GrantLevel.WHILE_USING, TestHost.repo.grantLevel(app.id, Capability.NOTIFY))
                // The unchecked capability is stored as an explicit DENIED grant, not left out.
                assertEquals(listOf("DENIED"), TestHost.repo.grantsForApp(app.id).filter { it.capability == "contacts" }.map { it.level })
            }
        } finally {
            // Stops the local server even if an assertion fails.
            server.stop(0)
        }
    }

    @Test fun manifestWithoutCapabilitiesShowsItsErrorAndInstallsNothing() {
        val server = TestHost.serve(mapOf("/manifest.json" to Triple(200, "application/json", """{"name":"Bare"}""")))
        try {
            addFromHome(server.url("/"))
            compose.waitUntil(5_000) {
                compose.onAllNodes(hasText("must declare requiredCapabilities", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            // When the manifest is refused, no activity is started and no app row is written.
            assertEquals(null, shadowOf(TestHost.app).peekNextStartedActivity())
            assertTrue(runBlocking { TestHost.repo.allApps() }.isEmpty())
        } finally {
            server.stop(0)
        }
    }

    @Test fun projectIsListedThenOpensThroughConsentIntoTheHost() {
        TestHost.startBridgeService()
        // Creates a local project with slug "demo"; the dashboard's projects tab then lists it.
        TestHost.app.myApps.create("demo")
        ActivityScenario.launch<DashboardActivity>(
            Intent(TestHost.app, DashboardActivity::class.java).putExtra(DashboardActivity.EXTRA_TAB, DashboardActivity.TAB_PROJECTS),
        )
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("demo")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Open").performClick()
        compose.waitForIdle()
        val launch = nextStarted()
        // Open does not start the host directly; it goes through WorkspaceLaunchActivity.
        assertEquals(WorkspaceLaunchActivity::class.java.name, launch.component?.className)

        // First open: the project's capabilities have not been reviewed, so consent comes first.
        ActivityScenario.launch<WorkspaceLaunchActivity>(launch)
        TestHost.await { shadowOf(TestHost.app).peekNextStartedActivity() != null }
        val consent = nextStarted()
        // For a project, consent is keyed by its slug rather than by a manifest.
        assertEquals("demo", consent.getStringExtra(ConsentActivity.EXTRA_SLUG))
        ActivityScenario.launch<ConsentActivity>(consent)
        compose.onNodeWithText("Consent and install").performClick()
        compose.waitUntil(5_000) { shadowOf(TestHost.app).peekNextStartedActivity() != null }
        val again = nextStarted()
        // After consent the flow returns to the launch activity, which this time goes on to the
        // host.
        assertEquals(WorkspaceLaunchActivity::class.java.name, again.component?.className)

        ActivityScenario.launch<WorkspaceLaunchActivity>(again)
        TestHost.await { shadowOf(TestHost.app).peekNextStartedActivity() != null }
        val host = nextStarted()
        // The host is opened with the web app id that MyAppsStore derives from the slug.
        assertEquals(MyAppsStore.webAppId("demo"), host.getStringExtra(WebViewHostActivity.EXTRA_WEB_APP_ID))

        // The host serves the project's own files at its local origin.
        ActivityScenario.launch<WebViewHostActivity>(host).onActivity { activity ->
            TestHost.idle()
            val client = shadowOf(activity.webView!!).webViewClient
            // Requests for the project's start URL are answered by the WebView client itself, so
            // the test reads the page bytes straight from the intercepted response.
            val page = client.shouldInterceptRequest(activity.webView!!, get(MyAppsStore.startUrl("demo")))!!
            assertTrue(page.data.readBytes().decodeToString().contains("<h1>demo</h1>"))
        }
    }

}
