package app.cyrania.ui.consent

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.cyrania.catalog.Capability
import kotlinx.coroutines.CoroutineScope

/**
 * Hands the scaffold's values to the consent body. The body writes the files choice and the error
 * through MutableState; those writes go to the scaffold's callbacks.
 */
@Composable
fun ConsentScreen(
    newCapsOnly: Boolean,
    name: String,
    origin: String,
    http: Boolean,
    caps: List<Capability>,
    scope: CoroutineScope,
    activity: ConsentActivity,
    startUrl: String,
    manifestUrl: String,
    slug: String,
    enabled: SnapshotStateMap<String, Boolean>,
    filesAll: Boolean,
    onFilesAllChange: (Boolean) -> Unit,
    error: String?,
    onErrorChange: (String?) -> Unit,
    inner: PaddingValues,
) {
    ConsentContent(
        pad = inner,
        capsToShow = caps,
        newCapsOnly = newCapsOnly,
        appOrigin = origin,
        appIsHttp = http,
        scope = scope,
        enabled = enabled,
        filesAll = CallbackState(filesAll, onFilesAllChange),
        error = CallbackState(error, onErrorChange),
        activity = activity,
        name = name,
        start = startUrl,
        manifestUrl = manifestUrl,
        slug = slug,
    )
}

/** A MutableState whose reads give [current] and whose writes go to [onChange]. */
private class CallbackState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = current
        set(v) = onChange(v)

    override fun component1(): T = current
    override fun component2(): (T) -> Unit = onChange
}
