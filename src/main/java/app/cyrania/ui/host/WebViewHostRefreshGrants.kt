package app.cyrania.ui.host

import app.cyrania.data.InstalledWebApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Recompute the per-app grants off the main thread and push them to the bridge. */
internal suspend fun WebViewHostActivity.refreshGrants(installed: InstalledWebApp) {
    val prefixes = withContext(Dispatchers.IO) { computePrefixes(installed) }
    // The activity may be destroyed while the IO work runs, so the bridge is left untouched after
    // that.
    if (destroyed) return
    grantedPrefixes = prefixes
    jsBridge?.grantedPrefixes = prefixes
    jsBridge?.sendGrants()
}
