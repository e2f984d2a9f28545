/*
 * Opens a workspace web app, given by a slug extra, once its capability grants and OS permissions
 * are in place. onCreate resolves the installed app off the main thread. If any required
 * capability is still ungranted, it hands off to ConsentActivity and finishes. Otherwise it loads
 * the granted capabilities and enters continueLaunch. continueLaunch walks a fixed chain of OS
 * prompts, and every result launcher calls it again. Once the chain is done it starts
 * BridgeService, records the launch and replaces itself with WebViewHostActivity, while the
 * Compose UI shows progress, errors or the all-files prompt from two state fields.
 */
package app.cyrania.ui.workspace

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.cyrania.CyraNiaApp
import app.cyrania.bridge.BridgeService
import app.cyrania.catalog.Capability
import app.cyrania.permissions.OsPermissionHelper
import app.cyrania.ui.consent.ConsentActivity
import app.cyrania.ui.host.WebViewHostActivity
import app.cyrania.ui.theme.AppFreedomTheme
import app.cyrania.ui.theme.applyFreedomChrome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Launches a workspace-created WebView app.
 *
 * Runs the consent and OS-permission gate, then opens the app in [WebViewHostActivity].
 */
class WorkspaceLaunchActivity : ComponentActivity() {

    /**
     * Granted capabilities, empty until onCreate loads them, and read by every OsPermissionHelper
     * check in continueLaunch.
     */
    private var caps: List<Capability> = emptyList()
    private var webAppId: String? = null
    /**
     * Each asked flag ensures a prompt is shown at most once per activity instance, so a denied
     * request makes continueLaunch move on to the next step instead of asking again.
     */
    private var askedRuntime = false
    private var askedSmsRole = false
    private var askedDialerRole = false
    private var askedFiles = false
    private var filesAll = false
    /**
     * Held in Compose state so that changing these two fields recomposes WorkspaceLaunchContent.
     */
    private var needAllFilesPrompt by mutableStateOf(false)
    private var message by mutableStateOf("Opening…")

    /**
     * Every result, granted or denied, re-enters continueLaunch, which uses the asked flags to
     * resume at the next step.
     */
    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { continueLaunch() }
    private val roleLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { continueLaunch() }
    private val filesLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { continueLaunch() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        applyFreedomChrome(CyraNiaApp.instance.configStore.config.value)
        // Without a slug there is nothing to open, so the activity finishes before any content is
        // set.
        val slug = intent.getStringExtra(EXTRA_SLUG) ?: run { finish(); return }
        setContent { AppFreedomTheme { WorkspaceLaunchContent() } }
        lifecycleScope.launch {
            val store = CyraNiaApp.instance.myApps
            val repo = CyraNiaApp.instance.repository
            // If ensureWorkspaceApp throws, its message replaces the "Opening…" text and the
            // coroutine stops, leaving the activity on screen with the indicator still running.
            val installed = withContext(Dispatchers.IO) { runCatching { repo.ensureWorkspaceApp(slug) } }
                .getOrElse { message = it.message ?: "Could not open this app."; return@launch }
            val pending = withContext(Dispatchers.IO) { repo.ungrantedCapabilities(installed.id, installed.requiredCapabilities) }
            // An empty list means every required capability is already granted, so the consent
            // screen can be skipped.
            if (pending.isEmpty()) {
                webAppId = installed.id
                caps = withContext(Dispatchers.IO) { repo.grantedCapabilities(installed.id) }
                filesAll = installed.filesAllAccess
                // An unreadable project directory forces the all-files prompt even when the
                // capabilities alone would not need it.
                val dirUnreadable = !store.projectDir(slug).canRead()
                needAllFilesPrompt = OsPermissionHelper.needsAllFiles(caps, filesAll) || dirUnreadable
                continueLaunch()
            } else {
                // The boolean passed below only says whether the app holds any grants at all.
                val existing = withContext(Dispatchers.IO) { repo.grantsForApp(installed.id) }
                startActivity(ConsentActivity.workspaceIntent(this@WorkspaceLaunchActivity, slug, installed.name, installed.startUrl,
                    installed.origin, installed.manifestUrl, pending, existing.isNotEmpty()))
                // Finishing here removes this activity so that leaving ConsentActivity does not
                // return to it.
                finish()
            }
        }
    }

    /**
     * Steps run in order: runtime permissions, all-files access, SMS role, dialer role, then
     * launch; each prompt returns early and waits for its launcher callback.
     */
    private fun continueLaunch() {
        // Stops callbacks that arrive after finish() from starting anything further.
        if (isFinishing) return
        val missing = OsPermissionHelper.missingRuntime(this, caps)
        if (missing.isNotEmpty() && !askedRuntime) { askedRuntime = true; permLauncher.launch(missing.toTypedArray()); return }
        if (needAllFilesPrompt && !askedFiles && !Environment.isExternalStorageManager()) {
            askedFiles = true; filesLauncher.launch(OsPermissionHelper.allFilesSettingsIntent(this)); return
        }
        if (OsPermissionHelper.needsSmsRole(this, caps) && !askedSmsRole) {
            askedSmsRole = true
            // If no role intent is available, the flag stays set and control falls through to the
            // dialer check.
            OsPermissionHelper.smsRoleIntent(this)?.let { roleLauncher.launch(it); return }
        }
        if (OsPermissionHelper.needsDialerRole(this, caps) && !askedDialerRole) {
            askedDialerRole = true
            OsPermissionHelper.dialerRoleIntent(this)?.let { roleLauncher.launch(it); return }
        }
        // webAppId is set only in the no-pending branch of onCreate, so reaching here without it
        // shows an error instead of launching.
        val id = webAppId ?: run { message = "Install did not finish."; return }
        val slug = intent.getStringExtra(EXTRA_SLUG)
        // Even with every permission in place, launching stops until the project files exist on
        // disk.
        if (slug == null || !CyraNiaApp.instance.myApps.hasProject(slug)) {
            message = "App files are not on disk yet. Apply apps.create first, and allow all-files access."; return
        }
        // The bridge service is started before the host activity that uses the app id.
        BridgeService.start(this)
        lifecycleScope.launch {
            val repo = CyraNiaApp.instance.repository
            // Both writes run on IO; recordWebLaunch is skipped when no webApps row exists for the
            // id.
            withContext(Dispatchers.IO) {
                repo.touchWorkspaceOpened(id)
                CyraNiaApp.instance.database.webApps().get(id)?.let { repo.recordWebLaunch(it) }
            }
            startActivity(WebViewHostActivity.intent(this@WorkspaceLaunchActivity, id))
            finish()
        }
    }

    /** Plain progress/settings prompt; the interactive gate is the consent screen. */
    @OptIn(ExperimentalMaterial3ExpressiveApi::class)
    @Composable
    private fun WorkspaceLaunchContent() {
        val bg = MaterialTheme.colorScheme.background
        Box(modifier = Modifier.fillMaxSize().background(bg)) {
            // isExternalStorageManager is not Compose state, so this branch is checked again only
            // when something else causes a recomposition.
            if (needAllFilesPrompt && !Environment.isExternalStorageManager()) {
                Column(Modifier.align(Alignment.Center).padding(horizontal = 32.dp)) {
                    Text(
                        "Allow all-files access for this app",
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "CyraNia needs all-files access so this app can read its own files off disk. Turn on \"All files access\", then switch back.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Unlike the automatic prompt, this button ignores askedFiles, so it can
                    // reopen settings any number of times, each time re-entering continueLaunch.
                    TextButton(onClick = { filesLauncher.launch(OsPermissionHelper.allFilesSettingsIntent(this@WorkspaceLaunchActivity)) }) { Text("Open settings") }
                }
            } else {
                // Used both while loading and for error messages, since message is the only text
                // shown here.
                LoadingIndicator(modifier = Modifier.align(Alignment.Center))
                Text(
                    message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 64.dp),
                )
            }
        }
    }

    companion object {
        /**
         * Read in both onCreate and continueLaunch, so callers must set it through intent().
         */
        const val EXTRA_SLUG = "slug"
        fun intent(context: Context, slug: String): Intent =
            Intent(context, WorkspaceLaunchActivity::class.java).putExtra(EXTRA_SLUG, slug)
    }
}
