// Points Robolectric's WebView at the glue stand-in (org.chromium.support_lib_glue), so that
// androidx.webkit finds the web message listener and document-start scripts.
package app.cyrania.stubs

import android.webkit.WebView
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Proxy
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

object WebViewStub {
    fun install() {
        val fallback = ReflectionHelpers.createDeepProxy(WebViewFactoryProvider::class.java)
        val factory = Proxy.newProxyInstance(
            WebViewFactoryProvider::class.java.classLoader, arrayOf(WebViewFactoryProvider::class.java),
        ) { _, method, args ->
            if (method.name == "getWebViewClassLoader") SupportLibReflectionUtil::class.java.classLoader
            else method.invoke(fallback, *(args ?: emptyArray()))
        }
        ReflectionHelpers.setStaticField(ShadowWebView::class.java, "webViewFactoryProvider", factory)
    }

    /** The page shown in [webView], as the glue stand-in saw it. */
    fun page(webView: WebView): SupportLibReflectionUtil.Page = SupportLibReflectionUtil.pages[webView] ?: error("no page")
}
