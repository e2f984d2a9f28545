package app.cyrania.agent

/** Failure that must not be retried; wraps the causing exception. */
internal class NonRetryableException(cause: Throwable) : RuntimeException(cause.message, cause)
