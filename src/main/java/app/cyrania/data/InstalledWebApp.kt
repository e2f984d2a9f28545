package app.cyrania.data

import app.cyrania.catalog.Capability

/** Domain view of an installed web app. */
data class InstalledWebApp(
    val id: String,
    val name: String,
    val startUrl: String,
    val origin: String,
    val manifestUrl: String,
    val requiredCapabilities: List<Capability>,
    val filesAllAccess: Boolean,
    val filesTreeUri: String?,
    val confirmBiometric: Boolean,
    val workspaceSlug: String?,
)
