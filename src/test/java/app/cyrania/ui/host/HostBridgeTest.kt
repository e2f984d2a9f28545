/*
 * Robolectric tests of WebViewHostActivity with BridgeService: link routing by origin, offline
 * serving from a per-app cache, the JSON bridge protocol checked against stored grants, events
 * queued while no page listens, and WebView permission prompts. setUp starts the service and
 * installs Notes with notify and alarms at WHILE_USING and contacts DENIED. host launches the
 * activity and waits for its bridge. post feeds a message to WebViewStub's page as if the page
 * sent it on the jsBridge channel from the app's origin. reply polls the page's replies for the
 * newest match. emit pushes an event from a background thread, so the test covers the switch to
 * the main thread.
 */
package app.cyrania.ui.host

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import androidx.test.core.app.ActivityScenario
import android.net.ConnectivityManager
import app.cyrania.TestHost
import app.cyrania.TestHost.url
import app.cyrania.TestHost.get
import app.cyrania.bridge.BridgeService
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.data.InstalledWebApp
import app.cyrania.stubs.WebViewStub
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class HostBridgeTest {
    /**
     * Rebuilt in every setUp, so each test talks to a freshly started service.
     */
    private lateinit var service: BridgeService
    /**
     * Read by host, post and emit; a test may replace it before calling host to open a different
     * app.
     */
    private lateinit var app: InstalledWebApp

    @Before fun setUp() {
        TestHost.setUp()
        service = TestHost.startBridgeService()
        app = TestHost.install(
            "Notes", "https://notes.example",
            mapOf(Capability.NOTIFY to GrantLevel.WHILE_USING, Capability.ALARMS to GrantLevel.WHILE_USING, Capability.CONTACTS to GrantLevel.DENIED),
        )
    }

    /** Opens the host for [app] and waits until its bridge listens. */
    private fun host(): WebViewHostActivity {
        lateinit var activity: WebViewHostActivity
        // onActivity runs on the main thread and captures the launched instance.
        ActivityScenario.launch<WebViewHostActivity>(WebViewHostActivity.intent(TestHost.app, app.id)).onActivity { activity = it }
        // Waits for both the WebView and the bridge's service link before any message is posted.
        TestHost.await { activity.webView != null && activity.jsBridge?.service != null }
        return activity
    }

    private fun WebViewHostActivity.post(json: String) = WebViewStub.page(webView!!).post("jsBridge", json, app.origin)

    /** The page's next message from the app of [type] (and [id], when given), waiting for it. */
    private fun WebViewHostActivity.reply(type: String, id: String? = null): JsonObject {
        var found: JsonObject? = null
        TestHost.await {
            // Reparses every reply on each poll; lastOrNull takes the newest match, so a repeated
            // type returns its latest message.
            found = WebViewStub.page(webView!!).replies.map { Json.parseToJsonElement(it).jsonObject }
                .lastOrNull { it["type"]?.jsonPrimitive?.content == type && (id == null || it["id"]?.jsonPrimitive?.content == id) }
            found != null
        }
        return found!!
    }

    /** The service sends an event from a background thread, as its modules do; sinks get it on the main thread. */
    private fun emit(payload: String) {
        // The thread is not joined; callers observe the event through reply or the pending-events
        // table.
        Thread { runBlocking { service.emit(app.id, "alarms.fired", payload) } }.start()
    }


    @Test fun hostLoadsTheStartUrlAndRoutesLinksByOrigin() {
        // A second installed app gives another known origin for cross-app routing.
        val maps = TestHost.install("Maps", "https://maps.example", mapOf(Capability.GEOLOCATION to GrantLevel.WHILE_USING))
        val activity = host()
        val web = activity.webView!!
        assertEquals(app.startUrl, shadowOf(web).lastLoadedUrl)
        // The page script is injected before the page loads.
        assertTrue(WebViewStub.page(web).scripts.single().contains("window.freedom"))
        val client = shadowOf(web).webViewClient
        // false means the WebView keeps the load: a link within the app's own origin stays in
        // place.
        assertFalse(client.shouldOverrideUrlLoading(web, get("https://notes.example/list")))
        // Waits until the host knows both installed origins before checking the Maps routes.
        TestHost.await { activity.originIndex.size == 2 }
        // A frame embedded from another origin loads in the page; nothing else opens.
        assertFalse(client.shouldOverrideUrlLoading(web, get("https://maps.example/embed", mainFrame = false)))
        assertEquals(null, shadowOf(TestHost.app).peekNextStartedActivity())
        // A main-frame link to another installed app is taken over and opens that app's host with
        // the exact URL.
        assertTrue(client.shouldOverrideUrlLoading(web, get("https://maps.example/place/1")))
        val sibling = shadowOf(TestHost.app).nextStartedActivity
        assertEquals(maps.id, sibling.getStringExtra(WebViewHostActivity.EXTRA_WEB_APP_ID))
        assertEquals("https://maps.example/place/1", sibling.getStringExtra(WebViewHostActivity.EXTRA_URL))
        // An origin of no installed app goes to an ACTION_VIEW intent instead; it starts later,
        // hence the poll.
        assertTrue(client.shouldOverrideUrlLoading(web, get("https://elsewhere.example/")))
        TestHost.await { shadowOf(TestHost.app).peekNextStartedActivity() != null }
        val browser = shadowOf(TestHost.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://elsewhere.example/", browser.dataString)
    }

    @Test fun pagesOfTheAppAreServedFromItsCacheWhenOffline() {
        val server = TestHost.serve(mapOf("/" to Triple(200, "text/html; charset=utf-8", "<h1>Offline copy</h1>")))
        // The start URL points at the local server, so pages can be fetched and then cut off.
        app = TestHost.install("Local", server.url(""), mapOf(Capability.NOTIFY to GrantLevel.WHILE_USING))
        val activity = host()
        val web = activity.webView!!
        val client = shadowOf(web).webViewClient
        // The app's own page finished loading: its start URL and manifest are cached.
        client.onPageFinished(web, app.startUrl)
        // Waits until the app's folder under webcache holds 2 files.
        TestHost.await { File(TestHost.app.filesDir, "webcache/${app.id}").list().orEmpty().size == 2 }
        server.stop(0)
        val cm = shadowOf(TestHost.app.getSystemService(ConnectivityManager::class.java))
        // Clearing the active network and telling every registered callback the network is lost
        // makes the host treat itself as offline.
        cm.setActiveNetworkInfo(null)
        cm.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        // Polls until the interceptor returns a cached response instead of null.
        TestHost.await { client.shouldInterceptRequest(web, get(app.startUrl)) != null }
        val page = client.shouldInterceptRequest(web, get(app.startUrl))!!
        // Served as "text/html; charset=utf-8", the cached copy reports only "text/html" as its
        // MIME type.
        assertEquals("text/html", page.mimeType)
        assertEquals("<h1>Offline copy</h1>", page.data.readBytes().decodeToString())
    }

    @Test fun helloInvokeAndSubscribeFollowTheGrants() {
        val activity = host()
        activity.post("""{"type":"hello"}""")
        val ready = activity.reply("ready")
        assertEquals(app.id, ready["appId"]?.jsonPrimitive?.content)
        // ready lists only the granted capabilities; contacts is absent because its grant is
        // DENIED.
        assertEquals(setOf("notify", "alarms"), ready["allowed"]!!.jsonArray.map { it.jsonPrimitive.content }.toSet())

        activity.post("""{"type":"invoke","id":"1","method":"alarms.list","args":{}}""")
        val listed = activity.reply("result", "1")
        // ok arrives as a JSON boolean, read here through its content string.
        assertEquals("true", listed["ok"]?.jsonPrimitive?.content)
        assertEquals(0, listed["value"]!!.jsonArray.size)

        // No args field here, unlike the first invoke; the call is refused for its grant with code
        // not_granted.
        activity.post("""{"type":"invoke","id":"2","method":"contacts.list"}""")
        val refused = activity.reply("result", "2")
        assertEquals("not_granted", refused["error"]!!.jsonObject["code"]?.jsonPrimitive?.content)

        // The page must subscribe before emit, or the event is not delivered to it.
        activity.post("""{"type":"subscribe","event":"alarms.fired","id":"s1"}""")
        emit("""{"id":"a1"}""")
        val event = activity.reply("event")
        assertEquals("alarms.fired", event["name"]?.jsonPrimitive?.content)
        assertEquals("a1", event["payload"]!!.jsonObject["id"]?.jsonPrimitive?.content)
    }

    @Test fun eventsQueuedWhileClosedArriveOnceThePageSubscribes() {
        // No host is open yet, so the event can only be stored.
        emit("""{"id":"early"}""")
        TestHost.await { runBlocking { TestHost.app.database.pendingEvents().forApp(app.id) }.isNotEmpty() }
        // Exactly one queued row for the one emit.
        assertEquals(1, runBlocking { TestHost.app.database.pendingEvents().forApp(app.id) }.size)
        val activity = host()
        activity.post("""{"type":"hello"}""")
        activity.post("""{"type":"subscribe","event":"alarms.fired","id":"s1"}""")
        assertEquals("early", activity.reply("event")["payload"]!!.jsonObject["id"]?.jsonPrimitive?.content)
        // Delivery on subscribe also empties the queue.
        assertTrue(runBlocking { TestHost.app.database.pendingEvents().forApp(app.id) }.isEmpty())
    }

    @Test fun onceGrantIsUsedUpAndConfirmEachAsksFirst() {
        runBlocking {
            // ONCE for alarms and CONFIRM_EACH for notify set the two cases checked below.
            TestHost.repo.setGrant(app.id, Capability.ALARMS, GrantLevel.ONCE)
            TestHost.repo.setGrant(app.id, Capability.NOTIFY, GrantLevel.CONFIRM_EACH)
        }
        val activity = host()
        activity.post("""{"type":"hello"}""")
        activity.reply("ready")
        activity.post("""{"type":"invoke","id":"1","method":"alarms.list"}""")
        assertEquals("true", activity.reply("result", "1")["ok"]?.jsonPrimitive?.content)
        // One successful call uses up the ONCE grant, leaving ALARMS at DENIED.
        assertEquals(GrantLevel.DENIED, runBlocking { TestHost.repo.grantLevel(app.id, Capability.ALARMS) })

        // With the OS permission in place, only the confirmation dialog gates the call.
        shadowOf(TestHost.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.post("""{"type":"invoke","id":"2","method":"notify.post","args":{"title":"Hi","body":"There"}}""")
        TestHost.await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Pressing the dialog's negative button makes the call fail with code cancelled.
        assertEquals("cancelled", activity.reply("result", "2")["error"]!!.jsonObject["code"]?.jsonPrimitive?.content)
    }

    @Test fun geolocationFollowsTheGrantAndMediaIsLogged() {
        // The OS location permission is granted so that only the app's grant decides the answer.
        shadowOf(TestHost.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = host()
        var answer: Boolean? = null
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answer = allow }
        runBlocking { activity.showGeolocationPrompt(app.origin, callback) }
        // No geolocation grant was installed in setUp, so the prompt answers false.
        assertEquals(false, answer)
        runBlocking { TestHost.repo.setGrant(app.id, Capability.GEOLOCATION, GrantLevel.WHILE_USING) }
        runBlocking { activity.showGeolocationPrompt(app.origin, callback) }
        assertEquals(true, answer)
        // Camera and microphone follow the media grant, which this app does not hold.
        var denied = false
        // A minimal request asking only for video capture from the app's origin; deny records the
        // refusal.
        val request = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(app.origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>?) = Unit
            override fun deny() { denied = true }
        }
        shadowOf(activity.webView!!).webChromeClient!!.onPermissionRequest(request)
        TestHost.await { denied }
        val log = runBlocking { TestHost.app.database.usageLog().observeRecent(10).first() }
        // Two geolocation rows, ok and then denied: the list puts the later prompt's entry first.
        assertEquals(listOf("ok", "denied"), log.filter { it.capability == "geolocation" }.map { it.outcome })
        // The refused camera request is logged under media as denied.
        assertEquals(listOf("denied"), log.filter { it.capability == "media" }.map { it.outcome })
    }
}
