package app.cyrania.bridge

import android.content.Context
import android.content.Intent
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Starts BridgeService as a foreground service. */
private fun ContextCompatStart(context: Context) {
    val i = Intent(context, BridgeService::class.java)
    context.startForegroundService(i)
}

/**
 * Null when the key is missing or JSON null. jsonPrimitive throws if the member is an object or
 * array.
 */
fun jsonArg(obj: JsonObject, key: String): String? =
    obj[key]?.jsonPrimitive?.contentOrNull
