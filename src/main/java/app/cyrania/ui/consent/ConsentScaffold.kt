package app.cyrania.ui.consent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Holds the consent state and passes it to ConsentScreen, which changes filesAll and error only
 * through the callbacks. The enabled map is filled on first composition only, so later caps add no
 * entries and duplicate ids share one toggle.
 */
@androidx.compose.runtime.Composable
fun ConsentScaffold(caps: List<app.cyrania.catalog.Capability>, newCapsOnly: Boolean, name: String, origin: String, http: Boolean, activity: app.cyrania.ui.consent.ConsentActivity, startUrl: String, manifestUrl: String, slug: String) {
    // Enabled toggle per capability id (default all on).
    val enabled = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateMapOf<String, Boolean>().apply { caps.forEach { c -> put(c.id, true) } } }
    var filesAll by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    var error by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Cancelled when this leaves composition, which stops any work the screen launched in it.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    androidx.compose.material3.Scaffold(
        containerColor = androidx.compose.material3.MaterialTheme.colorScheme.background,
    ) { inner ->
        app.cyrania.ui.consent.ConsentScreen(
            newCapsOnly = newCapsOnly,
            name = name,
            origin = origin,
            http = http,
            caps = caps,
            scope = scope,
            activity = activity,
            startUrl = startUrl,
            manifestUrl = manifestUrl,
            slug = slug,
            enabled = enabled,
            filesAll = filesAll,
            onFilesAllChange = { filesAll = it },
            error = error,
            onErrorChange = { error = it },
            inner = inner,
        )
    }
}
