/*
 * A module call's result: Ok holds a JSON value, null by default; Err holds a code and a message.
 */
package app.cyrania.bridge

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

sealed class BridgeOutcome {
    data class Ok(val value: JsonElement = JsonNull) : BridgeOutcome()
    data class Err(val code: String, val message: String) : BridgeOutcome()
}
