package app.cyrania.registry

import kotlinx.serialization.json.Json

/**
 * Writes default-valued fields too; decoding skips keys ConsentPayload doesn't declare.
 */
private val consentJson = Json { encodeDefaults = true; ignoreUnknownKeys = true }

/** Encode a ConsentPayload as JSON. */
fun ConsentPayload.encode(): String = consentJson.encodeToString(ConsentPayload.serializer(), this)

/** Parse a JSON consent payload. */
fun decodeConsentPayload(raw: String): ConsentPayload = consentJson.decodeFromString(ConsentPayload.serializer(), raw)
