/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package app.cyrania.agent

class ContextOverflowException(message: String) : RuntimeException(message)
