package app.cyrania.mail

/** Mail-statusweergave — zonder het wachtwoord of secret. */
data class MailStatus(val configured: Boolean, val host: String?, val user: String?)
