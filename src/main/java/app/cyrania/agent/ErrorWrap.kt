/*
 * Serializable wrapper whose error field holds an ErrorBody, or null when absent.
 */
package app.cyrania.agent

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorWrap(val error: ErrorBody? = null)
