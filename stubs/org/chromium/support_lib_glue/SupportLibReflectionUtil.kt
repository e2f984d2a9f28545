// Stand-in for the WebView's support-library glue (Robolectric's WebView runs no page and has no
// chromium glue). androidx.webkit looks this class up by name in the WebView's class loader; it
// offers the web message listener and document-start scripts, the two features the jsBridge needs.
// A test plays the page: it posts the page's messages to a listener and reads what the app posts
// back (see app.cyrania.stubs.WebViewStub).
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface

object SupportLibReflectionUtil {
    /** What a WebView's page has been given: its message listeners and injected scripts. */
    class Page(val webView: WebView) {
        val listeners = ConcurrentHashMap<String, InvocationHandler>()
        val scripts = CopyOnWriteArrayList<String>()
        /** Messages the app posted back to the page, oldest first. */
        val replies = CopyOnWriteArrayList<String>()

        private val replyProxy = handler { name, args ->
            when (name) {
                "postMessage" -> replies.add(args!![0] as String)
                "getOrCreatePeer" -> peer ?: (args!![0] as Callable<*>).call().also { peer = it }
                else -> null
            }
        }
        private var peer: Any? = null

        /** The page posts [data] to the listener named [name], as the frame at [origin] would. */
        fun post(name: String, data: String, origin: String, mainFrame: Boolean = true) {
            val listener = listeners[name] ?: error("no listener $name")
            val message = handler { m, _ ->
                when (m) {
                    "getData" -> data
                    "getPorts" -> emptyArray<InvocationHandler>()
                    else -> null
                }
            }
            listener.invoke(null, ON_POST_MESSAGE, arrayOf(webView, message, Uri.parse(origin), mainFrame, replyProxy))
        }
    }

    val pages = ConcurrentHashMap<WebView, Page>()

    private val ON_POST_MESSAGE: Method = WebMessageListenerBoundaryInterface::class.java.getMethod(
        "onPostMessage", WebView::class.java, InvocationHandler::class.java, Uri::class.java,
        Boolean::class.javaPrimitiveType, InvocationHandler::class.java,
    )

    private fun handler(body: (String, Array<Any?>?) -> Any?) = InvocationHandler { _, method, args -> body(method.name, args) }

    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = handler { name, args ->
        when (name) {
            "getSupportedFeatures" -> arrayOf("WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1")
            "createWebView" -> provider(pages.getOrPut(args!![0] as WebView) { Page(args[0] as WebView) })
            else -> null
        }
    }

    private fun provider(page: Page) = handler { name, args ->
        when (name) {
            "addWebMessageListener" -> page.listeners.put(args!![0] as String, args[2] as InvocationHandler).let { null }
            "removeWebMessageListener" -> page.listeners.remove(args!![0] as String).let { null }
            "addDocumentStartJavaScript" -> {
                val script = args!![0] as String
                page.scripts.add(script)
                handler { m, _ -> if (m == "remove") page.scripts.remove(script).let { null } else null }
            }
            else -> null
        }
    }
}
