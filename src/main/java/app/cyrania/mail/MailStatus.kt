package app.cyrania.mail

/** Mail status for display, without the password or secret. */
data class MailStatus(val configured: Boolean, val host: String?, val user: String?)
