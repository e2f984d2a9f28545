package app.cyrania.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.data.GrantEntity
import app.cyrania.data.UsageLogEntity
import app.cyrania.data.WebAppEntity
import app.cyrania.workspace.ProjectInfo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Card for a workspace project: the installed-app card when the project has an app row,
 * otherwise the project's name, slug and folder path.
 */
@Composable
fun WorkspaceCard(
    proj: ProjectInfo,
    row: WebAppEntity?,
    grants: List<GrantEntity>,
    onOpen: () -> Unit,
    onPin: () -> Unit,
    onGrant: (Capability, GrantLevel) -> Unit,
    onClearFolder: () -> Unit,
    onRemove: () -> Unit,
    onDelete: () -> Unit
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (row != null) {
            // The pin and delete buttons below appear in both branches.
            InstalledAppCard(row, grants, onOpen, onGrant, onClearFolder, onRemove, "Remove from launcher")
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(proj.name, style = MaterialTheme.typography.titleMedium)
                Text(proj.slug, style = MaterialTheme.typography.bodySmall)
                Text(proj.dir.path, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                TextButton(onClick = onOpen) { }
            }
        }
        // Shows "Unpin" only when an app row exists and is pinned. A project without a row always
        // offers "Pin".
        TextButton(onClick = onPin) { Text(if (row != null && row.pinned) "Unpin" else "Pin") }
        TextButton(onClick = onDelete) { }
    }
}

/** One line of the usage log: time, app name (or its id), source/capability, method and outcome. */
@Composable
fun LogRow(row: UsageLogEntity, apps: List<WebAppEntity>) {
    // Renders the timestamp as epoch milliseconds in the device's default time zone. Only the time
    // of day is shown, so entries from different days look alike.
    val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    // Falls back to the raw app id when no listed app matches it, and to "none" when the log row
    // has no app id.
    val name = apps.firstOrNull { it.id == row.webAppId }?.name ?: (row.webAppId ?: "none")
    Text("${fmt.format(Date(row.timestamp))}  $name  ${row.source}/${row.capability} ${row.method ?: ""} \u2192 ${row.outcome}", style = MaterialTheme.typography.bodySmall)
}
