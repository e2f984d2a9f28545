/*
 * Downloads a web app manifest from a user-given http(s) URL, checks it and returns a
 * FetchedManifest. fetch resolves the input to a manifest location, reads it over
 * HttpURLConnection and decodes it leniently. It then requires a name, a non-empty capability list
 * and a start_url on the manifest's origin, throwing on any failure. A shared JSON setup at the
 * end encodes and decodes ConsentPayload.
 */
package app.cyrania.registry

import app.cyrania.catalog.Capability
import app.cyrania.data.originMatches
import app.cyrania.data.originOf
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.serialization.json.Json

object ManifestFetcher {
    /**
     * Lenient, so extra manifest fields do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun fetch(userUrl: String): FetchedManifest {
        val manifestUrl = resolveManifestUrl(userUrl.trim())
        val raw = httpGet(manifestUrl)
        val m = json.decodeFromString<WebAppManifest>(raw)

        val name = m.name ?: m.short_name
            ?: throw IllegalArgumentException("manifest.json is missing name")

        // An empty list is rejected before parsing; an unparseable entry fails through getOrThrow.
        require(m.requiredCapabilities.isNotEmpty()) { "manifest.json must declare requiredCapabilities" }
        val caps = Capability.parseManifestList(m.requiredCapabilities).getOrThrow()

        val manifestUri = URI(manifestUrl)
        val startUrl = manifestUri.resolve(m.start_url ?: "./").toString()
        // The app is installed for the manifest's own origin, so start_url may not leave it.
        require(originMatches(startUrl, manifestUrl)) { "start_url must be on the manifest's origin" }

        return FetchedManifest(
            manifestUrl = manifestUrl,
            name = name,
            startUrl = startUrl,
            origin = originOf(startUrl),
            capabilities = caps,
            http = startUrl.startsWith("http://"),
        )
    }

    private fun resolveManifestUrl(input: String): String {
        val uri = URI(input)
        require(uri.scheme == "http" || uri.scheme == "https") { "Only http(s) URLs can be installed" }
        val path = uri.path ?: ""
        return if (path.endsWith("manifest.json") || path.endsWith(".webmanifest")) {
            input
        } else {
            // The trailing slash keeps the last path segment; without it resolve would replace
            // that segment.
            URI(if (input.endsWith("/")) input else "$input/").resolve("manifest.json").toString()
        }
    }

    private fun httpGet(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        try {
            if (conn.responseCode !in 200..299) {
                throw IllegalArgumentException("Could not fetch manifest ($url): HTTP ${conn.responseCode}")
            }
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}

/**
 * encodeDefaults writes http even when false, so every payload carries it.
 */
private val consentJson = Json { encodeDefaults = true; ignoreUnknownKeys = true }

/** Encode a ConsentPayload as JSON. */
fun ConsentPayload.encode(): String = consentJson.encodeToString(ConsentPayload.serializer(), this)

/** Parse a JSON consent payload. */
fun decodeConsentPayload(raw: String): ConsentPayload = consentJson.decodeFromString(ConsentPayload.serializer(), raw)
