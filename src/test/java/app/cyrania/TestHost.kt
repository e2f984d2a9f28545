package app.cyrania

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import app.cyrania.agent.AgentKeyStore
import app.cyrania.bridge.BridgeService
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.data.InstalledWebApp
import android.provider.CalendarContract
import android.provider.ContactsContract
import androidx.core.content.FileProvider
import app.cyrania.bridge.modules.ContactsModule
import app.cyrania.stubs.AndroidKeyStoreStub
import app.cyrania.stubs.CalendarProviderStub
import app.cyrania.stubs.CallLogProviderStub
import app.cyrania.stubs.MmsProviderStub
import app.cyrania.stubs.SmsProviderStub
import app.cyrania.stubs.ContactsProviderStub
import app.cyrania.stubs.WebViewStub
import app.cyrania.ui.home.NativeDrawer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The app as the tests drive it: its own objects, and the device parts a test adds. */
object TestHost {
    val app: CyraNiaApp get() = ApplicationProvider.getApplicationContext()
    val repo get() = app.repository

    /**
     * TLS the tests trust: a certificate for 127.0.0.1 that keytool makes for the run. The test
     * servers (GreenMail's IMAPS, the HTTPS page) present it; it is the process default before
     * anything opens a TLS connection.
     */
    val tls: SSLContext by lazy {
        val file = File("target/test-tls.p12").absoluteFile
        file.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", "changeit", "-keypass", "changeit",
        ).inheritIO().start().waitFor()
        check(made == 0) { "keytool failed" }
        System.setProperty("greenmail.tls.keystore.file", file.path)
        System.setProperty("greenmail.tls.keystore.password", "changeit")
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "changeit".toCharArray()) } }
        SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers,
                null,
            )
            SSLContext.setDefault(this)
        }
    }

    /** Installs the stand-ins and clears process-wide state that a new process would not have. */
    fun setUp() {
        tls
        AndroidKeyStoreStub.install()
        WebViewStub.install()
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
        Robolectric.setupContentProvider(SmsProviderStub::class.java, "sms")
        Robolectric.setupContentProvider(MmsProviderStub::class.java, "mms")
        Robolectric.setupContentProvider(CallLogProviderStub::class.java, "call_log")
        ReflectionHelpers.setStaticField(ContactsModule::class.java, "observer", null)
        // FileProvider keeps the roots of the first app it saw; each test has a new app with new folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        ReflectionHelpers.setStaticField(BridgeService::class.java, "instance", null)
        ReflectionHelpers.setStaticField(AgentKeyStore::class.java, "cached", null)
        ReflectionHelpers.setStaticField(NativeDrawer::class.java, "started", false)
        ReflectionHelpers.getStaticField<MutableStateFlow<List<Any>>>(NativeDrawer::class.java, "_apps").value = emptyList()
    }

    /** A local web server on 127.0.0.1 answering each path with (status, content type, body). */
    fun serve(routes: Map<String, Triple<Int, String, String>>): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val (code, type, body) = routes[ex.requestURI.path] ?: Triple(404, "text/plain", "not found")
                val bytes = body.toByteArray()
                ex.responseHeaders.add("Content-Type", type)
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }

    /** A GET of [url] from the page's main frame (or a frame in it), as the WebView asks its client. */
    fun get(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    fun HttpServer.url(path: String = "") = "http://127.0.0.1:${address.port}$path"

    /** Runs the main looper until [done] holds; background work posts its results there. */
    fun await(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(10)
        }
    }

    fun idle(ms: Long = 0) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) else shadowOf(Looper.getMainLooper()).idle()
    }

    fun install(
        name: String,
        origin: String,
        grants: Map<Capability, GrantLevel>,
        start: String = "$origin/",
    ): InstalledWebApp = runBlocking {
        repo.install(name, start, origin, "$origin/manifest.json", grants.keys.toList(), grants, filesAllAccess = false)
    }

    /** A launcher activity of another app, as LauncherApps lists it (Robolectric labels it by its package). */
    fun addNativeApp(pkg: String, activity: String) {
        val info = ActivityInfo().apply {
            packageName = pkg
            name = activity
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        val internal = LauncherActivityInfoInternal(info, IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle())
        val lai = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java,
            ClassParameter.from(android.content.Context::class.java, app),
            ClassParameter.from(LauncherActivityInfoInternal::class.java, internal),
        )
        shadowOf(app.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), lai)
    }

    /** A bridge call from [app]'s page, as BridgeService.invoke gets it; returns the outcome. */
    fun invoke(app: InstalledWebApp, method: String, args: String = "{}") = runBlocking {
        startBridgeService().invoke(app, method, Json.parseToJsonElement(args).jsonObject, app.origin)
    }

    /** Creates the service the app asked to start, as the system would, and lets activities bind to it. */
    fun startBridgeService(): BridgeService {
        BridgeService.instanceOrNull()?.let { return it }
        val intent = Intent().setComponent(ComponentName(app, BridgeService::class.java))
        val service = Robolectric.buildService(BridgeService::class.java, intent).create().startCommand(0, 1).get()
        shadowOf(app).setComponentNameAndServiceForBindService(intent.component, service.onBind(intent))
        return service
    }
}
