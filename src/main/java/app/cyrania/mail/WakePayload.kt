package app.cyrania.mail

/** Content of a wake trigger. */
data class WakePayload(val webAppId: String, val url: String?)
