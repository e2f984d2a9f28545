package app.cyrania.ui.dashboard

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.cyrania.CyraNiaApp
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.data.AppRepository
import app.cyrania.data.GrantEntity
import app.cyrania.data.InstalledWebApp
import app.cyrania.data.UsageLogEntity
import app.cyrania.data.WebAppEntity
import app.cyrania.ui.host.WebViewHostActivity
import app.cyrania.ui.theme.AppFreedomTheme
import app.cyrania.ui.workspace.WorkspaceLaunchActivity
import app.cyrania.workspace.ProjectInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tabs over the installed web apps and their grants, the My Apps projects, the live config and
 * the bridge usage log. The extra [EXTRA_TAB] picks the first tab shown.
 */
class DashboardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = CyraNiaApp.instance
        val content = DashboardScreen(app.repository, app.myApps, intent.getIntExtra(EXTRA_TAB, 0), this)
        setContent { AppFreedomTheme { content() } }
    }

    fun openApp(app: WebAppEntity) {
        startActivity(WebViewHostActivity.intent(this, app.id))
    }

    /** A project opens through its launch gate (consent, OS permissions), which also registers it. */
    suspend fun openWorkspaceApp(repository: AppRepository, project: ProjectInfo) {
        startActivity(WorkspaceLaunchActivity.intent(this, project.slug))
    }

    /** Gives the project its launcher row (the web app for its slug). */
    suspend fun registerWorkspaceProject(project: ProjectInfo): InstalledWebApp =
        withContext(Dispatchers.IO) { CyraNiaApp.instance.repository.ensureWorkspaceApp(project.slug) }

    companion object {
        const val EXTRA_TAB = "tab"
        const val TAB_PROJECTS = 1
    }
}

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
                TextButton(onClick = onOpen) { Text("Open") }
            }
        }
        // Shows "Unpin" only when an app row exists and is pinned. A project without a row always
        // offers "Pin".
        TextButton(onClick = onPin) { Text(if (row != null && row.pinned) "Unpin" else "Pin") }
        TextButton(onClick = onDelete) { Text("Delete") }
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
