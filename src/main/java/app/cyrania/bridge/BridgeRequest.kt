/*
 * One call routed to a module: the caller app, its origin, the method and the arguments.
 */
package app.cyrania.bridge

import kotlinx.serialization.json.JsonObject

data class BridgeRequest(
    val webAppId: String,
    val origin: String,
    val method: String,
    val args: JsonObject,
)
