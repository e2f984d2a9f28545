package app.cyrania.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.cyrania.CyraNiaApp
import app.cyrania.bridge.BridgeService
import app.cyrania.ui.theme.AppFreedomTheme
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * HomeActivity is a single activity that receives every later HOME press through onNewIntent,
 * which is where the UI state flows below get updated.
 */
class HomeActivity : ComponentActivity() {

    /** Bumped on every HOME intent so the UI can reset itself. */
    val homeReset = MutableStateFlow(0)

    /**
     * Set by the openAgent extra in onCreate or onNewIntent; agentRevealEffect clears it once the
     * agent is shown.
     */
    val openAgent = MutableStateFlow(false)

    /** Goes false on resume and on HOME, and back to true 450 ms after the
     *  latest of those. */
    val gesturesReady = MutableStateFlow(true)

    /** While false, any focus is cleared and the IME hidden whenever the
     *  launcher resumes or regains window focus. */
    var allowIme = false

    override fun onResume() {
        super.onResume()
        suppressHomeGestures()
        hideIdleImeSoon()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideIdleImeSoon()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, later reads of `intent` would still return the first launch intent.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_AGENT, false)) openAgent.value = true
        if (intent.hasCategory(Intent.CATEGORY_HOME)) {
            // HOME press: reset to a clean grid.
            homeReset.value += 1
            suppressHomeGestures()
            hideIdleImeSoon()
        }
    }

    private var gestureGate = 0
    private fun suppressHomeGestures() {
        // Each call takes a new token, so only the latest delayed post re-enables gestures. Resume
        // at 0 ms then HOME at 300 ms gives ready at 750 ms, not 450 ms.
        val gate = ++gestureGate
        gesturesReady.value = false
        window.decorView.postDelayed({
            if (gate == gestureGate) gesturesReady.value = true
        }, 450L)
    }

    private fun hideIdleImeSoon() {
        hideIdleIme()
        // A second pass runs after already queued messages, so focus or IME restored later in this
        // cycle is still hidden.
        window.decorView.post { hideIdleIme() }
    }

    private fun hideIdleIme() {
        if (allowIme) return
        currentFocus?.clearFocus()
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        insets.hide(WindowInsetsCompat.Type.ime())
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launch intent never goes through onNewIntent, so the extra is checked here too.
        if (intent.getBooleanExtra(EXTRA_OPEN_AGENT, false)) openAgent.value = true
        enableEdgeToEdge()

        // Light icons on the status and navigation bars.
        val ic = WindowCompat.getInsetsController(window, window.decorView)
        ic.isAppearanceLightStatusBars = false
        ic.isAppearanceLightNavigationBars = false

        NativeDrawer.warm(this)

        val repository = CyraNiaApp.instance.repository
        setContent {
            AppFreedomTheme {
                HomeScreen(this, repository)
            }
        }

        // Start the bridge service once the content has been set up.
        window.decorView.post { BridgeService.start(this) }

    }

    companion object {
        const val EXTRA_OPEN_AGENT = "openAgent"
    }
}
