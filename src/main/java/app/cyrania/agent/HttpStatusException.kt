/*
 * Runtime exception carrying an HTTP status code and an optional retryAfterMs value, null by
 * default.
 */
package app.cyrania.agent

class HttpStatusException(
    val code: Int,
    message: String,
    val retryAfterMs: Long? = null,
) : RuntimeException(message)
