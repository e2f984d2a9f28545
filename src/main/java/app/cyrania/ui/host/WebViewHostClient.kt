package app.cyrania.ui.host

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.lifecycleScope
import app.cyrania.CyraNiaApp
import app.cyrania.data.InstalledWebApp
import app.cyrania.data.canonicalOrigin
import app.cyrania.ui.theme.applyFreedomTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the top frame inside the installed app's origin; foreign links route to a sibling
 * PWA when the registry knows its origin, else hand off to a real browser.
 */
class WebViewHostClient(
    private val host: WebViewHostActivity,
    private val installed: InstalledWebApp,
) : WebViewClient() {

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // Local mode: serve bundled assets before anything else.
        host.localAssets?.shouldInterceptRequest(request.url)?.let { return it }
        // When neither local assets nor the cache answer, null lets WebView fetch from the
        // network.
        return host.pageCache?.intercept(request)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Only the top frame is kept in; a frame that the page embeds loads where it points.
        if (!request.isForMainFrame) return false
        val url = request.url.toString()
        val origin = canonicalOrigin(url)
        // Same-origin navigation stays in this WebView; false lets the load proceed.
        if (origin == canonicalOrigin(installed.origin)) return false
        // A sibling origin already in the index opens in its own host activity without a
        // repository query.
        host.originIndex[origin]?.let { otherId ->
            host.startActivity(WebViewHostActivity.intent(host, otherId, url))
            return true
        }
        // Index miss: ask the repository before handing off to a browser.
        host.lifecycleScope.launch {
            val match = withContext(Dispatchers.IO) {
                CyraNiaApp.instance.repository.byOrigin(origin)
            }
            if (match != null) {
                host.startActivity(WebViewHostActivity.intent(host, match.id, url))
            } else {
                host.openExternally(url)
            }
        }
        // The load is always cancelled here, before the lookup finishes; the coroutine alone
        // decides between the sibling app and the browser.
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        view.applyFreedomTheme(CyraNiaApp.instance.configStore.config.value.colors)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        host.attachBridge()
        view.applyFreedomTheme(CyraNiaApp.instance.configStore.config.value.colors)
        // At the app's own origin: warm the cache with the start URL and manifest.
        if (canonicalOrigin(url.orEmpty()) == canonicalOrigin(installed.origin)) {
            host.pageCache?.let { cache ->
                val startUrl = installed.startUrl
                val manifestUrl = installed.manifestUrl
                host.lifecycleScope.launch(Dispatchers.IO) {
                    cache.warm(startUrl)
                    cache.warm(manifestUrl)
                }
            }
        }
    }
}
