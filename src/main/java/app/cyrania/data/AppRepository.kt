package app.cyrania.data

import android.net.Uri
import app.cyrania.catalog.Capability
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

private val capsJson = Json { ignoreUnknownKeys = true }

fun WebAppEntity.declaredCapabilities(): List<Capability> {
    // Malformed JSON, a non-array or a non-primitive element yields an empty list instead of
    // throwing.
    val ids = runCatching {
        capsJson.parseToJsonElement(requiredCapabilitiesJson).jsonArray
            .map { it.jsonPrimitive.content }
    }.getOrDefault(emptyList())
    return ids.mapNotNull { id -> Capability.fromId(id) }
}

/** "scheme://authority" of a URL, or "" when either part is missing. */
fun originOf(url: String): String {
    val uri = Uri.parse(url)
    val scheme = uri.scheme ?: return ""
    val authority = uri.authority ?: return ""
    return "$scheme://$authority"
}

/**
 * Canonical site-identity key of [url]:
 * `scheme://host` lowercased, with the port appended ONLY when explicit and
 * non-default (443 for https, 80 for http). A port on an unrecognised scheme
 * is treated as non-default (kept). Pure (android.net.Uri only).
 */
fun canonicalOrigin(url: String): String {
    val uri = Uri.parse(url)
    val scheme = uri.scheme?.lowercase() ?: return originOf(url).lowercase()
    val authority = uri.host ?: return originOf(url).lowercase()
    val host = authority.lowercase()
    val port = uri.port // -1 when absent
    val keepPort = port > 0 &&
        !((scheme == "https" && port == 443) || (scheme == "http" && port == 80))
    return if (keepPort) "$scheme://$host:$port" else "$scheme://$host"
}

/**
 * True iff the canonical origins of both URLs are equal.
 */
fun originMatches(promptOrigin: String, installedOrigin: String): Boolean =
    canonicalOrigin(promptOrigin) == canonicalOrigin(installedOrigin)
