/*
 * Hosts the consent screen in a Material scaffold and holds its state: a per-capability enabled
 * map, a files-all flag and an error message. Each is passed down to ConsentScreen with a setter
 * callback, so changes made on the screen come back here and trigger recomposition.
 */
package app.cyrania.ui.consent

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import app.cyrania.catalog.Capability

/**
 * The remember blocks have no keys, so the enabled map is built from caps only on first
 * composition and is not rebuilt if caps changes.
 */
@Composable
fun ConsentScaffold(caps: List<Capability>, newCapsOnly: Boolean, name: String, origin: String, http: Boolean, activity: ConsentActivity, startUrl: String, manifestUrl: String, slug: String) {
    // Enabled toggle per capability id (default all on).
    val enabled = remember { mutableStateMapOf<String, Boolean>().apply { caps.forEach { c -> put(c.id, true) } } }
    var filesAll by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Coroutines launched in this scope are cancelled when this scaffold leaves composition.
    val scope = rememberCoroutineScope()
    // The content padding is passed on as inner so the screen can keep clear of the scaffold's
    // bars.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        ConsentScreen(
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
