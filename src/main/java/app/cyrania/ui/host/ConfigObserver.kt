/*
 * Pushes every config-store emission through ConfigCollector; run suspends while it collects.
 */
package app.cyrania.ui.host

import app.cyrania.CyraNiaApp

internal class ConfigObserver(private val activity: WebViewHostActivity) {
    suspend fun run() {
        CyraNiaApp.instance.configStore.config.collect(ConfigCollector(activity))
    }
}
