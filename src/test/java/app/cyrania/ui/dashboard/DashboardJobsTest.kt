/*
 * Robolectric Compose tests that drive the dashboard on a tall screen and check that clicks reach
 * the repository, database, project folders and config store. Each test resets state through
 * TestHost.setUp and seeds apps, grants or log rows. It then launches DashboardActivity on a
 * chosen tab with open and waits for a label with await. After clicking, it polls with
 * TestHost.await until the effect shows up outside the UI.
 */
package app.cyrania.ui.dashboard

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.cyrania.TestHost
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.stubs.GeolocationPermissionsStub
import app.cyrania.workspace.MyAppsStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class DashboardJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestHost.setUp()

    /**
     * Launches a fresh activity each call, passing the tab index in EXTRA_TAB; the tests use raw
     * indexes 0, 2 and 3 besides TAB_PROJECTS.
     */
    private fun open(tab: Int) {
        ActivityScenario.launch<DashboardActivity>(Intent(TestHost.app, DashboardActivity::class.java).putExtra(DashboardActivity.EXTRA_TAB, tab))
        compose.waitForIdle()
    }

    /**
     * Polls until some node's text equals text exactly, since hasText defaults to substring =
     * false.
     */
    private fun await(text: String) = TestHost.await { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun grantChangesLandAndConfirmedUninstallRemovesTheRows() {
        // Two grants give two Revoke buttons; index 0 must be the location row, as the check below
        // expects GEOLOCATION to become DENIED.
        val app = TestHost.install("Maps", "https://maps.example", mapOf(Capability.GEOLOCATION to GrantLevel.WHILE_USING, Capability.CONTACTS to GrantLevel.WHILE_USING))
        // Seeds the stub's remembered answer for this origin so the revoke has something to clear.
        GeolocationPermissionsStub.allowed.add(app.origin)
        open(0)
        await("Maps")
        compose.onNodeWithText("Details").performClick()
        compose.onAllNodesWithText("Revoke")[0].performClick()
        // A denied location grant also drops the WebView's remembered answer.
        TestHost.await { app.origin !in GeolocationPermissionsStub.allowed }
        assertEquals(GrantLevel.DENIED, runBlocking { TestHost.repo.grantLevel(app.id, Capability.GEOLOCATION) })

        compose.onNodeWithText("Uninstall").performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForIdle()
        // Cancelling the confirmation leaves the single install in place.
        assertEquals(1, runBlocking { TestHost.repo.allApps() }.size)
        compose.onNodeWithText("Uninstall").performClick()
        // The confirmation's own button is also labelled Uninstall, so index 1 is the dialog's and
        // index 0 is the row's.
        compose.onAllNodesWithText("Uninstall")[1].performClick()
        TestHost.await { runBlocking { TestHost.repo.allApps() }.isEmpty() }
        // Uninstalling drops the app's grant rows as well as the app row.
        assertTrue(runBlocking { TestHost.repo.grantsForApp(app.id) }.isEmpty())
    }

    @Test fun projectPinShowsItOnTheLauncherAndDeleteRemovesFolderAndRows() {
        TestHost.app.myApps.create("demo")
        open(DashboardActivity.TAB_PROJECTS)
        await("demo")
        compose.onNodeWithText("Pin").performClick()
        // Pin and the lookup below use this id derived from the project name.
        val id = MyAppsStore.webAppId("demo")
        TestHost.await { runBlocking { TestHost.app.database.webApps().get(id) }?.pinned == true }
        await("Unpin")

        compose.onNodeWithText("Delete").performClick()
        // As with Uninstall, index 1 is the confirmation dialog's Delete.
        compose.onAllNodesWithText("Delete")[1].performClick()
        TestHost.await { !File(TestHost.app.myApps.root(), "demo").exists() }
        assertEquals(null, runBlocking { TestHost.app.database.webApps().get(id) })
    }

    @Test fun statsListTheUsageLogAndSettingsSwitchTheTheme() {
        val app = TestHost.install("Notes", "https://notes.example", mapOf(Capability.NOTIFY to GrantLevel.WHILE_USING))
        runBlocking { TestHost.repo.log(app.id, "bridge", "notify", "notify.post", "ok") }
        open(3)
        await("Recent bridge calls")
        // The row reads app name, two spaces, kind/capability, method, an arrow and the outcome,
        // built from the logged values above.
        compose.onNode(hasText("Notes  bridge/notify notify.post → ok", substring = true)).assertExists()

        open(2)
        // The settings tab starts out showing tokyo-night as the current theme.
        await("Theme: tokyo-night")
        compose.onNodeWithText("paper").performClick()
        TestHost.await { TestHost.app.configStore.config.value.currentTheme == "paper" }
    }
}
