package app.cyrania.ui.host

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import app.cyrania.CyraNiaApp
import android.app.AlertDialog
import app.cyrania.bridge.BridgeConfirms
import app.cyrania.bridge.BridgeService
import app.cyrania.bridge.FreedomJsBridge
import app.cyrania.catalog.Capability
import app.cyrania.catalog.CapabilityKind
import app.cyrania.catalog.GrantLevel
import app.cyrania.catalog.methodPrefix
import app.cyrania.data.InstalledWebApp
import app.cyrania.data.originMatches
import app.cyrania.webview.OriginHttpCache
import app.cyrania.workspace.MyAppsStore
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts one installed web app in a WebView locked to its origin, with the jsBridge to
 * [BridgeService]. Extras: the web app id and an optional same-origin URL to open.
 */
class WebViewHostActivity : ComponentActivity() {
    var service: BridgeService? = null
    var jsBridge: FreedomJsBridge? = null
    var webView: WebView? = null
        private set
    var destroyed = false
        private set

    /** Canonical origin → web app id of every installed app, for sibling links. */
    var originIndex: Map<String, String> = emptyMap()

    /** The bridge method prefixes the app holds a live grant for. */
    var grantedPrefixes: Set<String> = emptySet()

    /** Serves a My Apps project's files for its local origin; null for other apps. */
    var localAssets: WebViewAssetLoader? = null
        private set

    /** The app's offline page cache; null for a My Apps project, whose files are local. */
    var pageCache: OriginHttpCache? = null
        private set

    private var installed: InstalledWebApp? = null
    private val connection = BridgeServiceConnection(this)
    private val networkCallback = NetworkChangeCallback(this)
    private var bound = false
    private var askedLocation = false
    private var locationWait: CompletableDeferred<Boolean>? = null
    private val locationLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        locationWait?.complete(result.values.any { it })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val id = intent.getStringExtra(EXTRA_WEB_APP_ID) ?: run { finish(); return }
        lifecycleScope.launch { InstalledAppSetup(this@WebViewHostActivity, id).run() }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView(app: InstalledWebApp) {
        installed = app
        val slug = MyAppsStore.slugFromHost(Uri.parse(app.origin).host)
        localAssets = slug?.let { projectAssets(app, it) }
        pageCache = if (slug == null) OriginHttpCache(this, app.id, app.origin) else null
        val wv = WebView(this)
        webView = wv
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
        }
        wv.webViewClient = WebViewHostClient(this, app)
        wv.webChromeClient = HostWebChromeClient(this, app)
        setContentView(wv)
        onBackPressedDispatcher.addCallback(this, WebViewHostBackCallback(this))
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(networkCallback)
        applyNetwork()
        // The bridge and its page script go in before the first load; `ready` waits for the grants.
        attachBridge()
        jsBridge?.holdReady = true
        lifecycleScope.launch {
            grantedPrefixes = GrantedPrefixesLoader(this@WebViewHostActivity, app).load()
            jsBridge?.grantedPrefixes = grantedPrefixes
            jsBridge?.releaseReady()
            // Later grant changes reach the page as `grants` messages.
            CyraNiaApp.instance.repository.observeGrants().collect { refreshGrants(app) }
        }
        lifecycleScope.launch { AppsObserver(this@WebViewHostActivity).run() }
        lifecycleScope.launch { ConfigObserver(this@WebViewHostActivity).run() }
        BridgeService.start(this)
        bound = bindService(Intent(this, BridgeService::class.java), connection, Context.BIND_AUTO_CREATE)
        wv.loadUrl(intent.getStringExtra(EXTRA_URL) ?: app.startUrl)
    }

    /**
     * Creates the bridge once (listener and page script), then hands it the service and registers
     * it as the service's event sink whenever the service is there.
     */
    fun attachBridge() {
        val app = installed ?: return
        val wv = webView ?: return
        if (destroyed) return
        val bridge = jsBridge ?: run {
            if (!FreedomJsBridge.webViewSupported()) return
            FreedomJsBridge(app, grantedPrefixes, lifecycleScope).also { b ->
                b.attach(wv)
                WebViewCompat.addDocumentStartJavaScript(wv, FreedomJsBridge.clientJs(this), setOf(app.origin))
                jsBridge = b
            }
        }
        val svc = service ?: return
        if (bridge.service !== svc) {
            bridge.service = svc
            svc.registerSink(bridge)
            svc.confirmAskers[app.id] = ::askConfirm
        }
    }

    /** Asks whether the app may make this one call (a CONFIRM_EACH grant). */
    private fun askConfirm(id: String, method: String) {
        if (destroyed) return BridgeConfirms.complete(id, false)
        AlertDialog.Builder(this)
            .setTitle(installed?.name)
            .setMessage("Allow $method?")
            .setPositiveButton("Allow") { _, _ -> BridgeConfirms.complete(id, true) }
            .setNegativeButton("Deny") { _, _ -> BridgeConfirms.complete(id, false) }
            .setOnCancelListener { BridgeConfirms.complete(id, false) }
            .show()
    }

    /** The app's bridge prefixes: its declared bridge capabilities whose grant is not DENIED. */
    suspend fun computePrefixes(app: InstalledWebApp): Set<String> {
        val repo = CyraNiaApp.instance.repository
        return app.requiredCapabilities
            .filter { it.kind == CapabilityKind.BRIDGE && repo.grantLevel(app.id, it) != GrantLevel.DENIED }
            .map { it.methodPrefix() }
            .toSet()
    }

    suspend fun grantedPrefixesOf(app: InstalledWebApp): Set<String> =
        withContext(Dispatchers.IO) { computePrefixes(app) }

    /** Tells the page and the offline cache whether a network is up. */
    fun applyNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java)
        val online = cm?.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        runOnUiThread {
            pageCache?.online = online
            webView?.setNetworkAvailable(online)
            webView?.settings?.cacheMode = if (online) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
    }

    /** Opens a URL outside every installed origin in the user's browser. */
    fun openExternally(url: String) {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
        }
    }

    /**
     * Answers a page's geolocation request with the app's GEOLOCATION grant. With the grant, the
     * OS location permission is asked for once per host when it is missing.
     */
    suspend fun handleGeo(origin: String, callback: GeolocationPermissions.Callback) {
        val app = installed
        val repo = CyraNiaApp.instance.repository
        var allowed = app != null && originMatches(origin, app.origin) &&
            withContext(Dispatchers.IO) { repo.grantLevel(app.id, Capability.GEOLOCATION) } != GrantLevel.DENIED
        if (allowed && !hasLocationPermission()) allowed = askLocationOnce()
        if (app != null) {
            withContext(Dispatchers.IO) {
                repo.log(app.id, "webview", Capability.GEOLOCATION.id, "geolocation", if (allowed) "ok" else "denied")
            }
        }
        GeoPermissionReply(this, callback, origin, allowed).run()
    }

    private fun hasLocationPermission(): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

    private suspend fun askLocationOnce(): Boolean {
        if (askedLocation) return hasLocationPermission()
        askedLocation = true
        val wait = CompletableDeferred<Boolean>()
        locationWait = wait
        locationLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        return wait.await()
    }

    /** Serves the project folder at the app's local origin; "/" is index.html. */
    private fun projectAssets(app: InstalledWebApp, slug: String): WebViewAssetLoader {
        val dir = CyraNiaApp.instance.myApps.projectDir(slug)
        return WebViewAssetLoader.Builder()
            .setDomain(Uri.parse(app.origin).host!!)
            .addPathHandler("/") { path ->
                val file = File(dir, path.ifEmpty { "index.html" }).let { if (it.isDirectory) File(it, "index.html") else it }.canonicalFile
                if (!file.path.startsWith(dir.path + File.separator) || !file.isFile) return@addPathHandler null
                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
                    ?: if (file.extension == "js") "text/javascript" else "application/octet-stream"
                WebResourceResponse(mime, null, FileInputStream(file))
            }
            .build()
    }

    override fun onDestroy() {
        destroyed = true
        jsBridge?.let { service?.unregisterSink(it) }
        installed?.let { service?.confirmAskers?.remove(it.id) }
        jsBridge?.detach(webView)
        if (bound) runCatching { unbindService(connection) }
        runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(networkCallback) }
        webView?.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_WEB_APP_ID = "webAppId"
        const val EXTRA_URL = "url"

        fun intent(context: Context, webAppId: String, url: String? = null): Intent =
            Intent(context, WebViewHostActivity::class.java)
                .putExtra(EXTRA_WEB_APP_ID, webAppId)
                .apply {
                    url?.let { putExtra(EXTRA_URL, it) }
                    // Started from a service, receiver or notification, the host needs a task.
                    if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
    }
}
