/*
 * Loads an installed app by id on the IO dispatcher, then either finishes the activity or sets up
 * its WebView.
 */
package app.cyrania.ui.host

import app.cyrania.CyraNiaApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InstalledAppSetup(
    private val activity: WebViewHostActivity,
    private val id: String
) {
    suspend fun run() {
        val installed = withContext(Dispatchers.IO) {
            CyraNiaApp.instance.repository.getApp(id)
        } ?: run {
            activity.finish()
            return
        }
        // The activity can be destroyed during the lookup, and setup is skipped then.
        if (activity.destroyed) return
        activity.setupWebView(installed)
    }
}
