package app.cyrania.webview

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import app.cyrania.data.canonicalOrigin
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * The page cache of one installed web app, kept in the app's private storage under
 * `files/webcache/<web app id>/`. [warm] stores same-origin GET responses; while [online] is false,
 * [intercept] answers the WebView from that store so the app still opens offline.
 */
class OriginHttpCache(context: Context, webAppId: String, private val origin: String) {
    private val dir = dirOf(context, webAppId)

    /** Set by the host from the network state; online requests go to the network as usual. */
    @Volatile var online: Boolean = true

    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        if (online || request.method != "GET") return null
        val url = request.url.toString()
        if (canonicalOrigin(url) != canonicalOrigin(origin)) return null
        val body = bodyFile(url).takeIf { it.isFile } ?: return null
        val meta = metaFile(url).takeIf { it.isFile }?.readLines().orEmpty()
        val mime = meta.getOrNull(0)?.ifBlank { null } ?: "text/html"
        val encoding = meta.getOrNull(1)?.ifBlank { null } ?: "utf-8"
        return WebResourceResponse(mime, encoding, ByteArrayInputStream(body.readBytes()))
    }

    /** Fetches [url] (same origin only) and stores a successful response; failures keep the old copy. */
    fun warm(url: String) {
        if (canonicalOrigin(url) != canonicalOrigin(origin)) return
        runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            try {
                if (conn.responseCode !in 200..299) return
                val bytes = conn.inputStream.use { it.readBytes() }
                if (bytes.size > MAX_BYTES) return
                val type = conn.contentType.orEmpty()
                val mime = type.substringBefore(';').trim()
                val charset = type.substringAfter("charset=", "").trim().trim('"')
                dir.mkdirs()
                bodyFile(url).writeBytes(bytes)
                metaFile(url).writeText("$mime\n$charset\n")
            } finally {
                conn.disconnect()
            }
        }
    }

    private fun key(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.substringBefore('#').toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun bodyFile(url: String) = File(dir, key(url) + ".body")
    private fun metaFile(url: String) = File(dir, key(url) + ".meta")

    companion object {
        private const val MAX_BYTES = 5 * 1024 * 1024

        private fun dirOf(context: Context, webAppId: String): File =
            File(context.filesDir, "webcache/" + webAppId.replace(Regex("[^A-Za-z0-9._-]"), "_"))

        /** Drops the whole cache of one web app (on uninstall). */
        fun delete(context: Context, webAppId: String) {
            dirOf(context, webAppId).deleteRecursively()
        }
    }
}
