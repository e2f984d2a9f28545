/*
 * Serializable form of a fetched manifest with capabilities as plain ids; http defaults to false.
 */
package app.cyrania.registry

import kotlinx.serialization.Serializable

@Serializable
data class ConsentPayload(
    val manifestUrl: String,
    val name: String,
    val startUrl: String,
    val origin: String,
    val capabilities: List<String>,
    val http: Boolean = false,
)
