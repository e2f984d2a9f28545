package app.cyrania.mail

/** Mail configuration; `configured` when host, user, password and secret are filled in. */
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
