/*
 * Draws the launcher's list items from Launchable values: a round badge, a row built on it, and
 * thin wrappers that turn a search result, a web app entity or a native app into that row. It also
 * provides the dock slot, a tap area that dismisses search, and the URL field for installing a web
 * app. None of these composables keeps state; taps and text edits go out through callbacks, so
 * callers own the query, the URL and the error text.
 */
package app.cyrania.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.cyrania.data.WebAppEntity

/** A round badge: the app's icon, or the first letter of its label. */
@Composable
private fun AppBadge(label: String, app: Launchable?, size: Int = 40) {
    // Only native apps can carry an icon; web apps, and a null app, always get the letter.
    val icon = (app as? Launchable.Native)?.app?.icon
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.Center,
    ) {
        // The image is drawn at the badge's full size inside the circle clip, so its corners are
        // cut off.
        if (icon != null) {
            Image(icon, contentDescription = null, modifier = Modifier.size(size.dp))
        } else {
            // A label such as "maps" shows "M"; an empty label gives an empty string and so a
            // blank badge.
            Text(label.take(1).uppercase(), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** One row of the all-apps list or the search results: badge, label and subtitle. */
@Composable
private fun LaunchableRow(item: Launchable, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppBadge(item.label, item)
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column all the width left after the 40 dp badge and 12 dp
        // spacer, so a long label is cut with an ellipsis instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(item.label, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With no subtitle the row has only the label line.
            item.subtitle?.let {
                Text(
                    it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun SearchResultItem(app: Launchable, onOpen: (Launchable) -> Unit) = LaunchableRow(app) { onOpen(app) }

@Composable
fun WebAppItem(app: WebAppEntity, onClick: () -> Unit) = LaunchableRow(Launchable.Web(app), onClick)

@Composable
fun NativeAppItem(app: NativeApp, onClick: () -> Unit) = LaunchableRow(Launchable.Native(app), onClick)

/** Empty space below the results; a tap there dismisses search. */
@Composable
fun DismissSpace(onDismiss: () -> Unit) {
    // A fixed 240 dp strip, so even a short result list leaves a tap target below it.
    Box(
        Modifier
            .fillMaxWidth()
            .height(240.dp)
            .clickable(onClick = onDismiss),
    )
}

/** One dock slot: an app's badge and label, or an empty placeholder. */
@Composable
fun DockSlot(app: Launchable?, onClick: () -> Unit) {
    // The 64 dp width is fixed, so every slot takes the same space whatever its label.
    Column(
        modifier = Modifier
            .width(64.dp)
            .clip(MaterialTheme.shapes.medium)
            .clickable(enabled = app != null, onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (app == null) {
            // The placeholder is the same 44 dp circle as a filled badge, so the dock keeps its
            // layout as slots fill.
            Box(Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)))
        } else {
            AppBadge(app.label, app, size = 44)
            Text(app.label, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The install field of the all-apps page: a URL, an Add button and the last install error. */
@Composable
fun AllAppsPageInput(
    active: Boolean,
    url: String,
    onUrlChange: (String) -> Unit,
    onAdd: () -> Unit,
    error: String?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When active is false the field cannot take focus, so it cannot open the keyboard.
            OutlinedTextField(
                value = url,
                onValueChange = onUrlChange,
                modifier = Modifier
                    .weight(1f)
                    .focusProperties { canFocus = active },
                singleLine = true,
                placeholder = { Text("Web app URL") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { if (url.isNotBlank()) onAdd() }),
            )
            Spacer(Modifier.width(8.dp))
            Button(onClick = onAdd, enabled = url.isNotBlank()) { Text("Add") }
        }
        // A null error draws nothing, so the column holds only the input row.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}
