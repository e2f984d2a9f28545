/*
 * Validated manifest data with typed capabilities; encode converts it to a ConsentPayload, mapping
 * capabilities to their ids, and returns that payload's JSON.
 */
package app.cyrania.registry

import app.cyrania.catalog.Capability

data class FetchedManifest(
    val manifestUrl: String,
    val name: String,
    val startUrl: String,
    val origin: String,
    val capabilities: List<Capability>,
    val http: Boolean,
) {
    fun encode(): String =
        ConsentPayload(manifestUrl, name, startUrl, origin, capabilities.map { it.id }, http).encode()
}
