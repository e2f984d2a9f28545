package app.cyrania.mail

/** Inhoud van een wake-trigger. */
data class WakePayload(val webAppId: String, val url: String?)
