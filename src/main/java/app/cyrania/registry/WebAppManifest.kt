package app.cyrania.registry

import kotlinx.serialization.Serializable

/**
 * Wire format of a web app manifest; every field is optional.
 */
@Serializable
data class WebAppManifest(
    val name: String? = null,
    val short_name: String? = null,
    val start_url: String? = null,
    val requiredCapabilities: List<String> = emptyList(),
)
