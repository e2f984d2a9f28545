/*
 * Holds the dashboard's helpers that live outside the screen class: a tab sync that reloads
 * projects from disk, the top bar, a body that forwards every state holder to DashboardContent, a
 * project delete, and the Settings tab. The two suspend helpers run in coroutines started by
 * DashboardScreen and write their result into the shared diskProjects state, which the body
 * receives too, so a reload or a delete shows on the next recomposition. The dialog states
 * (pendingUninstall, pendingRemove, pendingDeleteWs) pass through the body to DashboardContent
 * unchanged.
 */
package app.cyrania.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cyrania.CyraNiaApp
import app.cyrania.config.FreedomConfig
import app.cyrania.data.AppRepository
import app.cyrania.data.GrantEntity
import app.cyrania.data.UsageLogEntity
import app.cyrania.data.WebAppEntity
import app.cyrania.workspace.MyAppsStore
import app.cyrania.workspace.ProjectInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-reads the projects on disk, so the Projects tab shows what Documents/myapps holds now. */
internal suspend fun tabSyncEffect(selectedTab: MutableIntState, myApps: MyAppsStore, diskProjects: MutableState<List<ProjectInfo>>) {
    // Only the Projects tab reads the disk; on any other tab diskProjects keeps whatever list it
    // last held.
    if (selectedTab.intValue != DashboardActivity.TAB_PROJECTS) return
    // A listing that throws shows as an empty list rather than an error, and the IO dispatcher
    // keeps the folder walk off the main thread.
    diskProjects.value = withContext(Dispatchers.IO) { runCatching { myApps.listProjects() }.getOrDefault(emptyList()) }
}

@Composable
internal fun dashboardTopBar(activity: DashboardActivity) {
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back ends the activity itself; there is no in-screen navigation to undo first.
        TextButton(onClick = { activity.finish() }) { Text("Back") }
        Text("Dashboard", style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
internal fun dashboardBody(
    padding: PaddingValues,
    apps: State<List<WebAppEntity>>,
    grants: State<List<GrantEntity>>,
    activity: DashboardActivity,
    scope: CoroutineScope,
    repo: AppRepository,
    config: FreedomConfig,
    log: State<List<UsageLogEntity>>,
    selectedTab: MutableIntState,
    pendingUninstall: MutableState<WebAppEntity?>,
    diskProjects: MutableState<List<ProjectInfo>>,
    pendingRemove: MutableState<WebAppEntity?>,
    pendingDeleteWs: MutableState<ProjectInfo?>,
) {
    // DashboardContent returns a function of the padding, which is called at once with the
    // scaffold's inner padding.
    DashboardContent(
        apps, grants, activity, scope, repo, config, log, selectedTab, pendingUninstall, diskProjects,
        pendingRemove, pendingDeleteWs,
    )(padding)
}

/** Deletes a project's folder and, when it has one, its launcher row; then re-reads the list. */
internal suspend fun dashboardDeleteProject(
    app: WebAppEntity?,
    repo: AppRepository,
    myApps: MyAppsStore,
    slug: String,
    diskProjects: MutableState<List<ProjectInfo>>,
) {
    // The uninstall runs on the caller's dispatcher, before the IO block; a null app, a project
    // never registered with the launcher, skips it.
    app?.let { repo.uninstall(it.id) }
    diskProjects.value = withContext(Dispatchers.IO) {
        // A delete that throws is swallowed and the re-read below still runs, so the list shows
        // whatever is left on disk.
        runCatching { myApps.deleteProject(slug) }
        runCatching { myApps.listProjects() }.getOrDefault(emptyList())
    }
}

/** The live config: the theme (switchable), the shell and gesture values, and a reset. */
@Composable
fun SettingsTabContent(config: FreedomConfig) {
    // The store is fetched on each composition; theme and reset calls go through it, while the
    // text below reads only the config passed in.
    val store = CyraNiaApp.instance.configStore
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Theme: ${config.currentTheme}", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (name in store.themes()) {
                // The button for the theme in use is disabled; the title above changes only when a
                // new config reaches this composable.
                OutlinedButton(onClick = { store.setTheme(name) }, enabled = name != config.currentTheme) { Text(name) }
            }
        }
        val s = config.shell
        Text("Dock: radius ${s.dockRadiusDp} dp, alpha ${s.dockAlpha}, ${s.recentsCount} recents", style = MaterialTheme.typography.bodySmall)
        Text("Type scale ${s.typeScale}, search ${if (s.searchCenter) "centred" else "left"}", style = MaterialTheme.typography.bodySmall)
        Text("Agent: ${config.agent.model} at ${config.agent.apiBase}", style = MaterialTheme.typography.bodySmall)
        Text("Edit the files under files/config, or ask the agent.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = { store.reset(null) }) { Text("Reset config to defaults") }
    }
}
