/*
 * Streams the repository's app list into the activity's origin index; run suspends while it
 * collects.
 */
package app.cyrania.ui.host

import app.cyrania.CyraNiaApp

internal class AppsObserver(private val activity: WebViewHostActivity) {
    suspend fun run() {
        CyraNiaApp.instance.repository.observeApps().collect(OriginIndexCollector(activity))
    }
}
