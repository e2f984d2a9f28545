/*
 * Builds the dashboard's tabbed body in Compose from state holders passed in by the caller. Each
 * call to invoke reads those states, draws a four-tab row, then fills one LazyColumn with the
 * content for the selected tab. Card callbacks either launch repository work on the shared
 * coroutine scope, call into the activity, or only set a target in one of the mutable states.
 * Setting a target this way leaves the actual uninstall, remove or delete work to dialogs
 * elsewhere that watch those states.
 */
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
     * Marked as an operator so an instance can be called like a composable function. Reading the
     * states through delegated vals makes any change to them trigger recomposition of this body.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        val apps by appsDelegate
        val grants by grantsDelegate
        val logItems by logDelegate
        // Tab clicks write the new index back into tabDelegate, and reading it here redraws both
        // the tab row and the list.
        val tab by tabDelegate
        val disk by diskDelegate
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The index must stay between 0 and 3 to match the four tabs declared below.
            ScrollableTabRow(
                selectedTabIndex = tab,
                edgePadding = 16.dp,
            ) {
                Tab(selected = tab == 0, onClick = { tabDelegate.intValue = 0 }, text = { Text("Web apps") })
                Tab(selected = tab == 1, onClick = { tabDelegate.intValue = 1 }, text = { Text("Projects") })
                Tab(selected = tab == 2, onClick = { tabDelegate.intValue = 2 }, text = { Text("Settings") })
                Tab(selected = tab == 3, onClick = { tabDelegate.intValue = 3 }, text = { Text("Stats") })
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Index 3, and any other value outside 0 to 2, falls through to the Stats branch.
                when (tab) {
                    0 -> {
                        // Apps without a workspace slug are plain website apps; apps that have a
                        // slug are listed under the Projects tab instead.
                        val urlApps = apps.filter { it.workspaceSlug == null }
                        // The hint is added as an extra item before the list, because items over
                        // an empty list adds nothing to show.
                        if (urlApps.isEmpty()) {
                            item {
                                Text(
                                    "Add a website to get started.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // Keying by id keeps each card's state attached to its app when the list
                        // changes order. LazyColumn requires these keys to be unique.
                        items(urlApps, key = { it.id }) { app ->
                            InstalledAppCard(
                                app = app,
                                grants = grants.filter { it.webAppId == app.id },
                                onOpen = { activity.openApp(app) },
                                onGrant = { cap, level -> DashboardScreen.applyGrant(scope, repository, app, cap, level) },
                                onClearFolder = { scope.launch { repository.clearFilesTreeUri(app.id) } },
                                onUninstall = { uninstallTargetDelegate.value = app },
                            )
                        }
                    }

                    // Lists projects found on disk, each matched to its registered app entry if
                    // one exists.
                    1 -> {
                        // The hint shows only when no projects were found on disk.
                        if (disk.isEmpty()) {
                            item {
                                Text(
                                    "No Vibe Coder projects found.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // Projects are keyed by slug, so two projects with the same slug cannot
                        // appear together in this list.
                        items(disk, key = { it.slug }) { project ->
                            val registered = apps.firstOrNull { it.workspaceSlug == project.slug }
                            // When registered is null, the card gets no app row, and the grant and
                            // clear-folder callbacks do nothing.
                            WorkspaceCard(
                                proj = project,
                                row = registered,
                                grants = grants.filter { it.webAppId == registered?.id },
                                // Opening goes through the workspace launch gate, which registers
                                // the project first if needed.
                                onOpen = { scope.launch { activity.openWorkspaceApp(repository, project) } },
                                onPin = {
                                    scope.launch {
                                        // An unregistered project is registered first so that it
                                        // has an id to pin. For example, an unregistered project
                                        // gives registered = null, so the pinned flag is taken as
                                        // false and the call becomes setPinned(newId, true).
                                        val id = registered?.id ?: activity.registerWorkspaceProject(project).id
                                        // Writes the opposite of the current pinned flag. Only the
                                        // repository is updated here, so the card refreshes
                                        // through appsDelegate.
                                        repository.setPinned(id, !(registered?.pinned ?: false))
                                    }
                                },
                                onGrant = { cap, level ->
                                    registered?.let { DashboardScreen.applyGrant(scope, repository, it, cap, level) }
                                },
                                onClearFolder = { registered?.let { scope.launch { repository.clearFilesTreeUri(it.id) } } },
                                // Only record the target in state; the dialogs do the work.
                                onRemove = { removeWorkspaceDelegate.value = registered },
                                onDelete = { deleteProjectDelegate.value = project },
                            )
                        }
                    }

                    // Settings render as one list item backed by the config.
                    2 -> item { SettingsTabContent(config) }
                    else -> {
                        // The heading always shows, even when the log list is empty.
                        item { Text("Recent bridge calls", style = MaterialTheme.typography.titleMedium) }
                        // Each row is keyed by log id and receives the full app list alongside its
                        // log entry.
                        items(logItems, key = { it.id }) { log -> LogRow(log, apps) }
                    }
                }
            }
        }
    }
}
