/*
 * Lays out the launcher's app list screen: a header row of navigation actions above one scrolling
 * list that holds a URL entry field, then the web apps, then the native apps. It keeps no state of
 * its own. The URL text, install error and both lists come from the caller, and every tap goes
 * back through a callback. App rows are wrapped as Launchable.Web or Launchable.Native before
 * reaching the shared onOpen.
 */
package app.cyrania.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

import app.cyrania.data.WebAppEntity

@Composable
fun AllAppsPage(
    webApps: List<WebAppEntity>,
    nativeApps: List<NativeApp>,
    url: String,
    onUrlChange: (String) -> Unit,
    installError: String?,
    onAddWebApp: () -> Unit,
    onOpen: (Launchable) -> Unit,
    onDashboard: () -> Unit,
    onSettings: () -> Unit,
    onAi: () -> Unit,
    hasApiKey: Boolean,
    onMyApps: () -> Unit,
    urlFieldActive: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    // Keyed on urlFieldActive, so this reruns only when the flag changes. A change to false clears
    // focus with force, even if the focused field would otherwise keep it. A change to true does
    // nothing here.
    LaunchedEffect(urlFieldActive) {
        if (!urlFieldActive) focusManager.clearFocus(force = true)
    }

    // Status and navigation bar padding keep the header and list clear of the system bars.
    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all leftover width, so the action buttons keep their
            // natural size and sit at the right edge.
            Text(
                text = "Apps",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .weight(1f),
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                TextButton(onClick = onMyApps) { Text("My Apps") }
                // Without an API key the button is only dimmed to 0.45 alpha and stays enabled, so
                // onAi is still called when hasApiKey is false.
                IconButton(
                    onClick = onAi,
                    modifier = Modifier.alpha(if (hasApiKey) 1f else 0.45f),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.AutoAwesome,
                        contentDescription = "AI Assistant",
                    )
                }
                TextButton(onClick = onDashboard) { Text("Dashboard") }
                IconButton(onClick = onSettings) {
                    Icon(
                        imageVector = Icons.Rounded.Settings,
                        contentDescription = "Settings",
                    )
                }
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // This spacer adds to the 4.dp spacedBy gap and the 8.dp content padding above the
            // input field.
            item { Spacer(Modifier.height(8.dp)) }
            item {
                AllAppsPageInput(
                    active = urlFieldActive,
                    url = url,
                    onUrlChange = onUrlChange,
                    onAdd = onAddWebApp,
                    error = installError,
                )
            }
            // Web rows are keyed by id, which lets Compose keep each row's state when the list
            // reorders; a repeated key in the list makes LazyColumn throw.
            items(webApps, key = { it.id }) { app ->
                WebAppItem(app = app, onClick = { onOpen(Launchable.Web(app)) })
            }
            // Separates the web section from the native section.
            item { Spacer(Modifier.height(8.dp)) }
            // The key joins package and activity name, so two launchable activities from one
            // package each get their own row.
            items(nativeApps, key = { it.packageName + it.activityName }) { app ->
                NativeAppItem(app = app, onClick = { onOpen(Launchable.Native(app)) })
            }
        }

    }


}
