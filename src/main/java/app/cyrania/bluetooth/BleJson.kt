package app.cyrania.bluetooth

import android.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

// Argument readers for the bluetooth.* bridge calls. A missing key, JSON null or a value of the
// wrong shape reads as absent.

fun str(obj: JsonObject, key: String): String? = (obj[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

/** An integer given as a number or numeric text; 20.0 reads as 20. */
fun int(obj: JsonObject, key: String): Int? =
    str(obj, key)?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }

fun bool(obj: JsonObject, key: String, default: Boolean): Boolean =
    (obj[key] as? JsonPrimitive)?.booleanOrNull ?: default

fun strArray(obj: JsonObject, key: String): List<String> =
    (obj[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.contentOrNull }.orEmpty()

fun objArray(obj: JsonObject, key: String): List<JsonObject> =
    (obj[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/** Decodes base64; null for null or malformed input. */
fun fromB64(s: String?): ByteArray? = s?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }

/** Base64 without line breaks; "" for null. */
fun b64(bytes: ByteArray?): String = if (bytes == null) "" else Base64.encodeToString(bytes, Base64.NO_WRAP)

private val BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb"

/** A full UUID, or a 16- or 32-bit Bluetooth short form such as "180d"; null otherwise. */
fun parseUuid(s: String): UUID? {
    val t = s.trim()
    if (t.length == 4 || t.length == 8) {
        if (!t.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
        return UUID.fromString(t.padStart(8, '0') + BASE_UUID_SUFFIX)
    }
    return runCatching { UUID.fromString(t) }.getOrNull()
}
