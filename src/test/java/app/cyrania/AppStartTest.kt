/*
 * Drives the app's launch under Robolectric. The launcher intent is resolved from the manifest and
 * HomeActivity runs. The service that HomeActivity asked to start is then created by hand from the
 * recorded intent, and the compose rule inspects the resulting screen. After a left swipe the test
 * checks three labels, and show dumps the semantics texts and a PNG capture at both points.
 */
package app.cyrania

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.cyrania.bridge.BridgeService
import app.cyrania.stubs.AndroidKeyStoreStub
import app.cyrania.ui.home.HomeActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, as Android does it: the manifest's CyraNiaApp, HomeActivity from the launcher
 * intent, then the BridgeService it starts. Prints what the home screen shows and saves a
 * screenshot of each page under target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    /**
     * An empty rule, since ActivityScenario launches the activity and the rule only finds its
     * composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launcherIntentShowsHomeScreen() {
        AndroidKeyStoreStub.install()
        val app = ApplicationProvider.getApplicationContext<CyraNiaApp>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(Intent.ACTION_MAIN, launch.action)
        ActivityScenario.launch<HomeActivity>(launch).use {
            // Runs queued main-thread work so that HomeActivity's startup, including its service
            // start, has happened.
            shadowOf(Looper.getMainLooper()).idle()
            // Robolectric only records started services; this takes the first recorded intent.
            val started = shadowOf(app).nextStartedService
            assertEquals(BridgeService::class.java.name, started.component?.className)
            // Creates the service and delivers that intent with start id 1, as the system would
            // after a start request.
            Robolectric.buildService(BridgeService::class.java, started).create().startCommand(0, 1)
            assertNotNull(BridgeService.instanceOrNull())

            compose.waitForIdle()
            show("home-page0")
            compose.onRoot().performTouchInput { swipeLeft() }
            compose.waitForIdle()
            // onNodeWithText fails here if a label is missing or matches more than one node.
            for (label in listOf("My Apps", "Dashboard", "Apps")) compose.onNodeWithText(label).assertExists()
            show("home-page1")
        }
    }

    private fun show(name: String) {
        val texts = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
            // Content descriptions are bracketed to tell them apart from visible text.
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts.add("[$it]") }
            node.children.forEach(::walk)
        }
        // The unmerged tree lists texts that merging would fold into a parent, in depth-first
        // order.
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("$name: " + texts.joinToString(" | "))
        // The path is relative to the test's working directory; mkdirs creates target/start on
        // first use.
        val out = File("target/start/$name.png").apply { parentFile.mkdirs() }
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name: screenshot ${out.absolutePath}")
    }
}
