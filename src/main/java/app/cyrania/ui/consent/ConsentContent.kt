/*
 * Draws the screen where a user approves a web app's capabilities before install, or approves only
 * newly requested ones, and passes the choice to ConsentActivity. The public overload wraps
 * ConsentScaffold in AppFreedomTheme. The internal overload draws the body from state that the
 * caller owns, and writes checkbox and error changes straight back into it. The main button
 * filters the shown capabilities down to the checked ones, then either sets an error or launches
 * consentSelection on the caller's scope. Cancel only finishes the activity.
 */
package app.cyrania.ui.consent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cyrania.catalog.Capability
import app.cyrania.catalog.CapabilityKind
import app.cyrania.ui.theme.AppFreedomTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Consent body. Per-capability checkboxes + optional "allow all files"
 * + an error slot + a Consent button + Cancel.
 *
 * State plumbing:
 * - `enabled` maps capability id -> Boolean; a capability is selected when its entry is `true`.
 * - `filesAll` holds the "allow all files" choice handed to the install path.
 * - `error` holds the error message; null -> no error rendered.
 */
@Composable
internal fun ConsentContent(
    pad: PaddingValues,
    capsToShow: List<Capability>,
    newCapsOnly: Boolean,
    appOrigin: String,
    appIsHttp: Boolean,
    scope: CoroutineScope,
    enabled: SnapshotStateMap<String, Boolean>,
    filesAll: MutableState<Boolean>,
    error: MutableState<String?>,
    activity: ConsentActivity,
    name: String,
    start: String,
    manifestUrl: String,
    slug: String,
) {
    // The scaffold padding is applied before the 16dp margin, so content stays inside the
    // scaffold's insets. The scroll modifier comes after fillMaxSize, so a long capability list
    // scrolls within the screen.
    Column(
        modifier = Modifier
            .padding(pad)
            .padding(16.dp)
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The heading depends on the mode. For name "Notes" it reads "Install Notes", or "Allow
        // new access for Notes" when newCapsOnly is true.
        Text(
            text = if (newCapsOnly) "Allow new access for $name" else "Install $name",
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(text = appOrigin, style = MaterialTheme.typography.bodySmall)

        // The caller decides appIsHttp. This body does not inspect appOrigin, so both warnings
        // appear only when that flag is set.
        if (appIsHttp) {
            // HTTP warning + note on why geo/camera/microphone won't work.
            Text(
                text = "This origin is HTTP. On a local network someone else could impersonate this address and use any capabilities you grant.",
                color = MaterialTheme.colorScheme.error,
            )
            Text(
                text = "Location, camera, and microphone will not work on HTTP. " +
                        "Chromium blocks those APIs on insecure origins. " +
                        "Use HTTPS or a *.localhost URL to test them.",
                color = MaterialTheme.colorScheme.error,
            )
        }

        Text("This is not a normal browser install. Bridge capabilities can read SMS, contacts, or files.")

        capsToShow.forEach { cap ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A capability counts as checked only if its map entry is exactly true. A missing
                // id shows as unchecked, and the first toggle inserts the entry.
                Checkbox(
                    checked = enabled[cap.id] == true,
                    onCheckedChange = { enabled[cap.id] = it },
                )
                Column(horizontalAlignment = Alignment.Start) {
                    // Only CapabilityKind.BRIDGE gets the bridge label. Every other kind falls
                    // through to "Standard web API".
                    val kindLabel = if (cap.kind == CapabilityKind.BRIDGE) "Launcher bridge" else "Standard web API"
                    Text("${cap.title} ($kindLabel)", style = MaterialTheme.typography.titleSmall)
                    Text(cap.description, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // FILES "allow all" checkbox - only renders if FILES is among the rendered caps.
        if (Capability.FILES in capsToShow) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // filesAll is read at submit time whether or not this row was drawn. When FILES is
                // not shown, the caller's existing value is still passed as allowAllFiles.
                Checkbox(
                    checked = filesAll.value,
                    onCheckedChange = { filesAll.value = it },
                )
                Text("Allow all files (optional — you can pick a folder after install instead)")
            }
        }

        // Error rendered just above the Consent button.
        error.value?.let { msg ->
            Text(text = msg, color = MaterialTheme.colorScheme.error)
        }

        Button(onClick = {
            // Selected = checked caps. An empty selection is only accepted in new-caps-only mode.
            val granted = capsToShow.filter { enabled[it.id] == true }
            if (granted.isEmpty() && !newCapsOnly) {
                // The message goes into caller-owned state, so it renders above the button on the
                // next recomposition. Nothing in this body clears it.
                error.value = "Select at least one capability, or cancel."
                // Returning from the lambda here skips the launch, so no selection is sent.
                return@Button
            }
            scope.launch {
                // manifestCapSet gets every shown capability and granted gets the checked subset.
                // For example, if A and B are shown and only B is checked, granted is [B]. In
                // new-caps-only mode granted may be empty.
                activity.consentSelection(
                    name = name, start = start, manifestUrl = manifestUrl, orig = appOrigin,
                    manifestCapSet = capsToShow, granted = granted, slug = slug,
                    allowAllFiles = filesAll.value,
                )
            }
        }) { Text(if (newCapsOnly) "Allow the new capabilities" else "Consent and install") }
        // Cancel finishes the activity without calling consentSelection, so no selection is handed
        // over.
        TextButton(onClick = { activity.finish() }) { Text("Cancel") }
    }
}

/**
 * This public entry point takes plain values rather than state holders. It only applies the app
 * theme and forwards every argument unchanged to ConsentScaffold.
 */
@Composable
fun ConsentContent(caps: List<Capability>, newCapsOnly: Boolean, name: String, origin: String, http: Boolean, activity: ConsentActivity, startUrl: String, manifestUrl: String, slug: String) {
    AppFreedomTheme {
        ConsentScaffold(caps = caps, newCapsOnly = newCapsOnly, name = name, origin = origin, http = http, activity = activity, startUrl = startUrl, manifestUrl = manifestUrl, slug = slug)
    }
}
