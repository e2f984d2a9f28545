/*
 * Applies each emitted FreedomConfig to the activity's chrome and, when a WebView exists, its
 * colors as the WebView theme.
 */
package app.cyrania.ui.host

import app.cyrania.config.FreedomConfig
import app.cyrania.ui.theme.applyFreedomChrome
import app.cyrania.ui.theme.applyFreedomTheme
import kotlinx.coroutines.flow.FlowCollector

internal class ConfigCollector(private val activity: WebViewHostActivity) : FlowCollector<FreedomConfig> {
    override suspend fun emit(value: FreedomConfig) {
        activity.applyFreedomChrome(value)
        // While webView is null, only the chrome changes for that config.
        activity.webView?.applyFreedomTheme(value.colors)
    }
}
