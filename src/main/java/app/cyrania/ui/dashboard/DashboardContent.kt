package app.cyrania.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.cyrania.config.FreedomConfig
import app.cyrania.data.AppRepository
import app.cyrania.data.GrantEntity
import app.cyrania.data.UsageLogEntity
import app.cyrania.data.WebAppEntity
import app.cyrania.workspace.ProjectInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Compose dashboard body for tabs (Web apps, Projects, Settings, Stats). */
internal class DashboardContent(
    private val appsDelegate: State<List<WebAppEntity>>,
    private val grantsDelegate: State<List<GrantEntity>>,
    private val activity: DashboardActivity,
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val config: FreedomConfig,
    private val logDelegate: State<List<UsageLogEntity>>,
    private val tabDelegate: MutableIntState,
    private val uninstallTargetDelegate: MutableState<WebAppEntity?>,
    private val diskDelegate: MutableState<List<ProjectInfo>>,
    private val removeWorkspaceDelegate: MutableState<WebAppEntity?>,
    private val deleteProjectDelegate: MutableState<ProjectInfo?>,
) {
    /**
     * Renders the tab row and the body of the selected tab. Tab indices 0–3 must match the
     * branches of the when below.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // Reading the states through delegates here makes any change to them recompose the whole
        // body.
        val apps by appsDelegate
        val grants by grantsDelegate
        val logItems by logDelegate
        val tab by tabDelegate
        val disk by diskDelegate
        Column(Modifier.padding(pad).fillMaxSize()) {
            // Selected index comes straight from tabDelegate. The row itself does not bound it.
            ScrollableTabRow(
                selectedTabIndex = tab,
                edgePadding = 16.dp,
            ) {
                // The index written by each tab must match its branch in the when below.
                Tab(selected = tab == 0, onClick = { tabDelegate.intValue = 0 }, text = { Text("Web apps") })
                Tab(selected = tab == 1, onClick = { tabDelegate.intValue = 1 }, text = { Text("Projects") })
                Tab(selected = tab == 2, onClick = { tabDelegate.intValue = 2 }, text = { Text("Settings") })
                Tab(selected = tab == 3, onClick = { tabDelegate.intValue = 3 }, text = { Text("Stats") })
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Any index other than 0, 1 or 2 falls to the else branch and shows Stats.
                when (tab) {
                    0 -> {
                        // Apps with a workspace slug belong to the Projects tab, so they are left
                        // out here.
                        val urlApps = apps.filter { it.workspaceSlug == null }
                        // The hint is an extra item. The items call below still runs but adds
                        // nothing for an empty list.
                        if (urlApps.isEmpty()) {
                            item {
                                Text(
                                    "Add a website to get started.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // Keys must be unique within the LazyColumn, so two apps sharing an id
                        // would fail.
                        items(urlApps, key = { it.id }) { app ->
                            Card(modifier = Modifier.fillMaxWidth()) {
                                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                                    Text(app.name, style = MaterialTheme.typography.titleMedium)
                                    // Long URLs are cut to their first 80 characters.
                                    Text(app.url.take(80), style = MaterialTheme.typography.bodySmall)
                                    // Only the first grant for this package is shown. With no
                                    // grant, the limit line is omitted.
                                    val grant = grants.firstOrNull { it.packageName == app.packageName }
                                    if (grant != null) {
                                        Text(
                                            "${grant.rule.scope} · ${grant.rule.limitMinutes.fmtM()}/day",
                                            style = MaterialTheme.typography.labelSmall,
                                        )
                                    }
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                    ) {
                                        TextButton(onClick = { activity.openApp(app) }) { Text("Open") }
                                        TextButton(onClick = { activity.showPackageLimitDialog(app.packageName) }) {
                                            Text("Limit")
                                        }
                                        // Only records the target in state. Nothing is uninstalled
                                        // by this click itself.
                                        IconButton(onClick = { uninstallTargetDelegate.value = app }) {
                                            Icon(Icons.Default.Delete, contentDescription = "Uninstall")
                                        }
                                    }
                                }
                            }
                        }
                    }

                    1 -> {
                        if (disk.isEmpty()) {
                            item {
                                Text(
                                    "No Vibe Coder projects found.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // Slugs serve as keys, so each must appear only once in disk.
                        items(disk, key = { it.slug }) { project ->
                            val registered = apps.firstOrNull { it.workspaceSlug == project.slug }
                            Card(modifier = Modifier.fillMaxWidth()) {
                                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Column(Modifier.weight(1f)) {
                                            Text(project.slug, style = MaterialTheme.typography.titleMedium)
                                            Text(project.path, style = MaterialTheme.typography.bodySmall)
                                            Text(
                                                when {
                                                    // Checked first, so an unregistered project shows
                                                    // "Not in launcher" even when built.
                                                    registered == null -> "Not in launcher"
                                                    // This status reads the on-disk flag. The button
                                                    // label below reads the registered app's
                                                    // workspaceBuilt.
                                                    project.isBuilt -> "Ready"
                                                    else -> "Needs build"
                                                },
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                        }
                                        if (registered != null) {
                                            // Runs in scope, so the work outlives this click
                                            // handler but not the scope.
                                            TextButton(onClick = { scope.launch { activity.openWorkspaceApp(repository, registered) } }) {
                                                Text(if (registered.workspaceBuilt) "Open" else "Build")
                                            }
                                            // Only records the project in state. Nothing is
                                            // removed by this click itself.
                                            TextButton(onClick = { deleteProjectDelegate.value = project }) {
                                                Text("Remove")
                                            }
                                        } else {
                                            Button(onClick = { activity.registerWorkspaceProject(project) }) { Text("Register") }
                                        }
                                    }
                                    // A blank preview is hidden. Otherwise at most three lines
                                    // show, ellipsized.
                                    if (project.readmePreview.isNotBlank()) {
                                        Text(
                                            project.readmePreview,
                                            style = MaterialTheme.typography.bodySmall,
                                            maxLines = 3,
                                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    2 -> item { SettingsTabContent(config) }
                    else -> {
                        item {
                            Card(modifier = Modifier.fillMaxWidth()) {
                                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                                    Text("Today Screen Time", style = MaterialTheme.typography.titleLarge)
                                    // Fetched when this item composes. It is not kept in state
                                    // here.
                                    Text(activity.getTodayScreenTimeMinutes().fmtM(), style = MaterialTheme.typography.headlineMedium)
                                }
                            }
                        }
                        item { Text("Recent Usage", style = MaterialTheme.typography.titleMedium) }
                        // Log ids serve as keys and must be unique.
                        items(logItems, key = { it.id }) { log ->
                            Card(modifier = Modifier.fillMaxWidth()) {
                                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                                    // Falls back to the raw package name when no app matches.
                                    val name = apps
                                        .find { it.packageName == log.packageName }
                                        ?.name ?: log.packageName
                                    Text(name, style = MaterialTheme.typography.titleSmall)
                                    Text(
                                        "${log.durationMinutes.fmtM()} used, allowed ${log.allowedMinutes.fmtM()}",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    // A blank reason adds no line.
                                    if (log.reason.isNotBlank()) Text(log.reason, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
