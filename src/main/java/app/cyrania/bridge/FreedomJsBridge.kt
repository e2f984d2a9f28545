/*
 * Connects one web app page to BridgeService through a WebView message listener. Page messages
 * must come from the main frame and the locked origin. Invokes are then checked against granted
 * prefixes, forwarded to the service, and answered through the last reply proxy. Service events
 * pass through dispatchEvent, which posts them at once if the page subscribed and otherwise queues
 * them until a hello or subscribe drains the queue. Because the service can arrive after the page
 * starts calling, invokes wait on deferreds that the service setter or detach completes.
 */
package app.cyrania.bridge

import android.content.Context
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.cyrania.data.InstalledWebApp
import app.cyrania.data.canonicalOrigin
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Per-app bridge between a web app's page and [BridgeService], carried over a WebMessageListener
 * registered as [PORT_NAME]. Messages from other origins or sub-frames are ignored.
 *
 * [service] may be null until it is set; invocations wait for it up to [SERVICE_WAIT_MS].
 * [dispatchEvent] queues events until the page subscribes to them; `hello` resets subscriptions;
 * [holdReady] defers the `ready` message until [releaseReady].
 */
class FreedomJsBridge(
    internal val app: InstalledWebApp,
    var grantedPrefixes: Set<String>,
    private val scope: CoroutineScope,
    /** Origin allowed to post messages to the bridge. */
    private val listenerOrigin: String = app.origin,
) : BridgeEventSink {

    @Volatile
    var service: BridgeService? = null
        set(value) {
            // Waiters are copied and cleared under the lock, then completed outside it, so each
            // one is woken once with the new service.
            field = value
            if (value != null) {
                val waiters = synchronized(serviceWaiters) {
                    serviceWaiters.toList().also { serviceWaiters.clear() }
                }
                waiters.forEach { it.complete(value) }
            }
        }

    override val webAppId: String = app.id

    /**
     * Set by detach and never cleared; once true, incoming messages, events and posts are all
     * ignored.
     */
    @Volatile private var detached = false

    /**
     * Canonical form of the app origin, which every message source must equal.
     */
    private val lockedOrigin = canonicalOrigin(app.origin)

    /**
     * Replaced by the proxy of each accepted message, so replies go to the page that spoke last;
     * null until the first one arrives.
     */
    private var reply: JavaScriptReplyProxy? = null
    /**
     * Maps each event name to its subscription ids; an event counts as wanted while its set is
     * non-empty.
     */
    private val subscribers = ConcurrentHashMap<String, MutableSet<String>>()
    /**
     * FIFO of events that cannot be delivered yet, guarded by synchronizing on itself.
     */
    private val pendingEvents = ArrayDeque<Pair<String, String>>() // event, payloadJson
    private val serviceWaiters = ArrayDeque<CompletableDeferred<BridgeService?>>()

    /** True after the page says hello; [releaseReady] only sends `ready` once greeted. */
    @Volatile private var greeted = false

    /** Hold the `ready` message until [releaseReady] is called. */
    @Volatile
    var holdReady: Boolean = false

    private val listener = WebViewCompat.WebMessageListener { _, message, sourceOrigin, isMainFrame, replyProxy ->
        if (detached || !isMainFrame) return@WebMessageListener
        val origin = canonicalOrigin(sourceOrigin.toString())
        if (origin != lockedOrigin) return@WebMessageListener
        reply = replyProxy
        // Messages with no data, or data that is not a JSON object, are ignored and get no reply.
        val data = message.data ?: return@WebMessageListener
        val obj = runCatching { bridgeJson.parseToJsonElement(data).jsonObject }.getOrNull() ?: return@WebMessageListener
        when (obj.string("type")) {
            "invoke" -> scope.launch {
                @Suppress("TooGenericExceptionCaught")
                try {
                    onInvoke(obj, origin)
                } catch (c: CancellationException) {
                    // Cancellation is rethrown so it is never turned into a result.
                    throw c
                } catch (t: Throwable) {
                    complete(obj.string("id"), false, error = "unsupported", message = t.message?.takeIf { it.isNotBlank() } ?: "bridge error")
                }
            }
            "ping" -> complete(obj.string("id"), true, value = JsonPrimitive(true))
            "hello" -> {
                // Old subscriptions are dropped, so this drain delivers nothing and queued events
                // wait for fresh subscribes.
                greeted = true
                subscribers.clear()
                sendReady()
                drainPendingEvents()
            }
            "subscribe" -> {
                val event = obj.string("event")
                val id = obj.string("id")
                // Both fields are required; a new subscriber at once receives the queued events of
                // that name.
                if (event.isNotBlank() && id.isNotBlank()) {
                    subscribers.getOrPut(event) { mutableSetOf() }.add(id)
                    drainPendingEvents()
                }
            }
            "unsubscribe" -> subscribers[obj.string("event")]?.remove(obj.string("id"))
        }
    }

    fun attach(webView: WebView) {
        WebViewCompat.addWebMessageListener(webView, PORT_NAME, setOf(listenerOrigin), listener)
    }

    fun detach(webView: WebView?) {
        // Set first, so messages and posts that arrive during teardown are ignored.
        detached = true
        val waiters = synchronized(serviceWaiters) {
            serviceWaiters.toList().also { serviceWaiters.clear() }
        }
        // Waiters get null, and onInvoke then answers bridge_not_ready.
        waiters.forEach { it.complete(null) }
        service = null
        reply = null
        subscribers.clear()
        synchronized(pendingEvents) { pendingEvents.clear() }
        if (webView != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            runCatching { WebViewCompat.removeWebMessageListener(webView, PORT_NAME) }
        }
    }

    fun sendGrants() {
        post(
            buildJsonObject {
                put("type", "grants")
                put("v", PROTOCOL)
                put("allowed", allowedArray())
            },
        )
    }

    fun releaseReady() {
        holdReady = false
        // If the page has not said hello yet, its hello sends ready instead.
        if (greeted) sendReady()
    }

    override fun dispatchEvent(event: String, payloadJson: String) {
        if (detached) return
        // Delivers now only if a page proxy exists and the event has a subscriber; otherwise the
        // event is queued in arrival order.
        val canEmit = reply != null && subscribers[event]?.isNotEmpty() == true
        if (canEmit) {
            emit(event, payloadJson)
            return
        }
        synchronized(pendingEvents) { pendingEvents.addLast(event to payloadJson) }
    }

    private suspend fun onInvoke(msg: JsonObject, origin: String) {
        val id = msg.string("id")
        val method = msg.string("method")
        // Checks run in order: id and method, args shape, granted prefix, service. Each failure
        // answers with its own code.
        if (id.isBlank() || method.isBlank()) {
            complete(id, false, error = "invalid_args", message = "method required")
            return
        }
        val args = when (val a = msg["args"]) {
            // Missing or JSON null args become an empty object; an array or primitive is rejected.
            null, is JsonNull -> JsonObject(emptyMap())
            !is JsonObject -> {
                complete(id, false, error = "invalid_args", message = "args must be a JSON object")
                return
            }
            else -> a
        }
        val prefix = method.substringBefore('.')
        // For example, contacts.list passes only if contacts is in grantedPrefixes; BridgeService
        // then applies its own grant check.
        if (prefix !in grantedPrefixes) {
            complete(id, false, error = "not_granted", message = "Not granted")
            return
        }
        val svc = waitForService()
        if (svc == null || detached) {
            complete(id, false, error = "bridge_not_ready", message = "Bridge not ready")
            return
        }
        // The service call runs on IO with the origin of the message that made the request.
        when (val out = withContext(Dispatchers.IO) { svc.invoke(app, method, args, origin) }) {
            is BridgeOutcome.Ok -> complete(id, true, value = out.value)
            is BridgeOutcome.Err -> complete(id, false, error = out.code, message = out.message)
        }
    }

    private fun sendReady() {
        if (detached || holdReady || reply == null) return
        post(
            buildJsonObject {
                put("type", "ready")
                put("v", PROTOCOL)
                put("appId", app.id)
                put("allowed", allowedArray())
            },
        )
    }

    private fun drainPendingEvents() {
        // The whole queue is taken under the lock and delivered outside it; what cannot be
        // delivered goes back.
        val batch = synchronized(pendingEvents) {
            pendingEvents.toList().also { pendingEvents.clear() }
        }
        val deferred = ArrayDeque<Pair<String, String>>()
        for ((event, json) in batch) {
            if (reply != null && subscribers[event]?.isNotEmpty() == true) {
                emit(event, json)
            } else {
                deferred.addLast(event to json)
            }
        }
        if (deferred.isNotEmpty()) {
            // Put undelivered events back at the front, keeping their order.
            synchronized(pendingEvents) {
                // Walking backwards with addFirst keeps the order ahead of newer events: leftovers
                // [a, c] are added c then a, giving [a, c, newer].
                deferred.descendingIterator().forEach { pendingEvents.addFirst(it) }
            }
        }
    }

    private fun emit(event: String, payloadJson: String) {
        // A blank payload becomes {}, and an unparseable one is sent as an empty object.
        val payload = runCatching { bridgeJson.parseToJsonElement(payloadJson.ifBlank { "{}" }) }
            .getOrElse { JsonObject(emptyMap()) }
        post(
            buildJsonObject {
                put("type", "event")
                put("v", PROTOCOL)
                put("name", event)
                put("payload", payload)
            },
        )
    }

    /**
     * A failure without a code or message falls back to unsupported and bridge error.
     */
    private fun complete(id: String, ok: Boolean, value: JsonElement? = null, error: String? = null, message: String? = null) {
        post(
            buildJsonObject {
                put("type", "result")
                put("v", PROTOCOL)
                put("id", id)
                put("ok", ok)
                if (ok) {
                    put("value", value ?: JsonNull)
                } else {
                    put(
                        "error",
                        buildJsonObject {
                            put("code", error ?: "unsupported")
                            put("message", message ?: "bridge error")
                        },
                    )
                }
            },
        )
    }

    private fun post(obj: JsonObject) {
        // Silent when detached or before any page has messaged; postMessage failures are
        // swallowed.
        if (detached) return
        reply?.let { proxy ->
            runCatching { proxy.postMessage(obj.toString()) }
        }
    }

    private fun allowedArray(): JsonArray = JsonArray(grantedPrefixes.map { JsonPrimitive(it) })

    private suspend fun waitForService(): BridgeService? {
        service?.let { return it }
        if (detached) return null
        val waiter = CompletableDeferred<BridgeService?>()
        synchronized(serviceWaiters) {
            // Checked again under the lock, so a service set or a detach after the fast path is
            // not missed.
            service?.let { return it }
            if (detached) return null
            serviceWaiters.addLast(waiter)
        }
        val svc = try {
            // Gives up with null after 2000 ms.
            withTimeoutOrNull(SERVICE_WAIT_MS) { waiter.await() }
        } finally {
            // The waiter is removed whether it completed, timed out or was cancelled.
            synchronized(serviceWaiters) { serviceWaiters.remove(waiter) }
        }
        // Falls back to the field in case the service was set just as the wait timed out.
        return svc ?: service
    }

    companion object {
        const val PORT_NAME = "jsBridge"
        const val PROTOCOL = 1
        private const val SERVICE_WAIT_MS = 2000L

        /** Asset path of the page-side bridge client script. */
        const val CLIENT_ASSET = "bridge/freedom-bridge.js"

        /**
         * Needs both message-listener and document-start-script support.
         */
        fun webViewSupported(): Boolean =
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
                WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)

        fun clientJs(context: Context): String =
            context.assets.open(CLIENT_ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}

/** String content of [key], or an empty string when it is missing or not a primitive. */
internal fun JsonObject.string(key: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull ?: ""


/** The Json of the bridge protocol: unknown keys in page messages are ignored. */
val bridgeJson = Json { ignoreUnknownKeys = true }
