package app.cyrania.workspace

import app.cyrania.catalog.Capability

/** The fields read from a project's manifest: display name, relative start URL and capabilities. */
data class ParsedManifest(
    val name: String,
    val startUrlRel: String,
    val capabilities: List<Capability>
)
