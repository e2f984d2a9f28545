/*
 * Serializable error payload whose message defaults to null when the field is absent.
 */
package app.cyrania.agent

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorBody(val message: String? = null)
