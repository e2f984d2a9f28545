package app.cyrania.mail

/** Mail-configuratie; `configured` als host, user, wachtwoord en secret ingevuld zijn. */
data class MailConfig(
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
    val hmacSecret: String,
    val startTls: Boolean
) {
    /**
     * Port and startTls are not checked, so any port value still counts as configured.
     */
    val configured: Boolean
        get() = host.isNotBlank() && user.isNotBlank() && password.isNotBlank() && hmacSecret.isNotBlank()
}
