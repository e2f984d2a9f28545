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
        val (bodyFile, metaFile) = files(url)
        val body = bodyFile.takeIf { it.isFile } ?: return null
        val meta = metaFile.takeIf { it.isFile }?.readLines().orEmpty()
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
                val (bodyFile, metaFile) = files(url)
                bodyFile.writeBytes(bytes)
                metaFile.writeText("$mime\n$charset\n")
            } finally {
                conn.disconnect()
            }
        }
    }

    /** The body and metadata files of [url], named by the hash of the URL without its fragment. */
    private fun files(url: String): Pair<File, File> {
        val key = MessageDigest.getInstance("SHA-256").digest(url.substringBefore('#').toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(dir, "$key.body") to File(dir, "$key.meta")
    }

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
