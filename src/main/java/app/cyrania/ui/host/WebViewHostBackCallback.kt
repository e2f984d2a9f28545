package app.cyrania.ui.host

import androidx.activity.OnBackPressedCallback

/**
 * Delegates back to the page (its `window.__flOnBack` route-back hook when there is no WebView
 * history to pop), falling through to the system when the page declines.
 */
class WebViewHostBackCallback(
    private val host: WebViewHostActivity,
) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        val wv = host.webView
        if (wv == null) {
            // Disabling this callback around the dispatch sends back to the next handler or the
            // system instead of re-entering here.
            isEnabled = false
            host.onBackPressedDispatcher.onBackPressed()
            isEnabled = true
            return
        }
        when {
            wv.canGoBack() -> wv.goBack()
            else -> wv.evaluateJavascript(
                "(function(){try{return !!(window.__flOnBack&&window.__flOnBack());}catch(e){return false;}})()",
            ) { result ->
                if (result == "true") return@evaluateJavascript
                // The result arrives JSON-encoded, so anything but the literal true, including a
                // thrown hook, falls through to the system.
                isEnabled = false
                host.onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }
    }
}
