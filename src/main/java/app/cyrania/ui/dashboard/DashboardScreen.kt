/*
 * Renders the dashboard by collecting the app, grant and log flows from the repository as Compose
 * state, keeping the selected tab and three pending-confirmation slots, and handing all of it to a
 * scaffold body. The body gets the state holders themselves, so it can set a pending slot, and a
 * non-null slot shows its confirmation dialog. Confirming clears the slot and launches the
 * matching delete or uninstall call on the composition's coroutine scope. A launched effect reruns
 * tab sync whenever the app list or tab changes. The companion's applyGrant stores a capability
 * grant and, for a denied geolocation, also clears the WebView geolocation decision for that
 * origin.
 */
package app.cyrania.ui.dashboard

import android.webkit.GeolocationPermissions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.data.AppRepository
import app.cyrania.data.WebAppEntity
import app.cyrania.ui.theme.LocalFreedomConfig
import app.cyrania.workspace.MyAppsStore
import app.cyrania.workspace.ProjectInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable function type, so an instance can be passed wherever a composable
 * lambda is expected; the constructor values stay fixed for the instance's life.
 */
internal class DashboardScreen(
    private val repo: AppRepository,
    private val myApps: MyAppsStore,
    private val initialTab: Int,
    private val activity: DashboardActivity,
) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
            // The State object is kept for the body, while the delegated apps value below serves
            // as an effect and remember key; until the flow emits, both see an empty list.
            val appsState = repo.observeApps().collectAsState(initial = emptyList())
            val apps by appsState
            val grants = repo.observeGrants().collectAsState(initial = emptyList())
            val log = repo.observeLog().collectAsState(initial = emptyList())
            val config = LocalFreedomConfig.current
            val scope = rememberCoroutineScope()
            // initialTab is read only on first composition; later recompositions keep whatever tab
            // the body selected.
            val selectedTab = remember { mutableIntStateOf(initialTab) }
            // Each pending slot holds one item at a time; null hides its dialog, and a new value
            // replaces any earlier one.
            val pendingUninstallState = remember { mutableStateOf<WebAppEntity?>(null) }
            var pendingUninstall by pendingUninstallState
            val pendingRemoveState = remember { mutableStateOf<WebAppEntity?>(null) }
            var pendingRemove by pendingRemoveState
            val pendingDeleteWsState = remember { mutableStateOf<ProjectInfo?>(null) }
            var pendingDeleteWs by pendingDeleteWsState
            // Filled by the tab sync effect and by project deletion, and read by the body.
            val diskProjects = remember { mutableStateOf<List<ProjectInfo>>(emptyList()) }

            // Changing either key cancels the running sync and starts a new one, so a tab switch
            // during a slow sync drops the stale run.
            LaunchedEffect(apps, selectedTab.intValue) {
                tabSyncEffect(selectedTab, myApps, diskProjects)
            }

            Scaffold(
                containerColor = MaterialTheme.colorScheme.background,
                topBar = { dashboardTopBar(activity) },
            ) { padding ->
                dashboardBody(padding, appsState, grants, activity, scope, repo, config, log, selectedTab, pendingUninstallState, diskProjects, pendingRemoveState, pendingDeleteWsState)
            }

            pendingUninstall?.let { app ->
                ConfirmActionDialog(
                    title = "Uninstall ${app.name}?",
                    message = "Remove ${app.origin} from the launcher. Grants, cache, and alarms for this origin go with it.",
                    confirmLabel = "Uninstall",
                    onConfirm = remember(app, scope, repo) {
                        {
                            val id = app.id
                            // Cleared before launching, so the dialog closes on the next
                            // recomposition however long the uninstall takes; the coroutine
                            // captures only the id.
                            pendingUninstall = null
                            scope.launch { uninstallWebApp(repo, id) }
                        }
                    },
                    onDismiss = remember { { pendingUninstall = null } },
                )
            }
            pendingRemove?.let { app ->
                ConfirmActionDialog(
                    title = "Remove ${app.name} from launcher?",
                    message = "The project folder in Documents/myapps stays on disk.",
                    confirmLabel = "Remove",
                    onConfirm = remember(app, scope, repo) {
                        {
                            val id = app.id
                            pendingRemove = null
                            scope.launch { uninstallWebAppFromList(repo, id) }
                        }
                    },
                    onDismiss = remember { { pendingRemove = null } },
                )
            }
            pendingDeleteWs?.let { p ->
                ConfirmActionDialog(
                    title = "Delete ${p.name}?",
                    message = "Permanently delete ${p.dir.path} and unregister it from the launcher.",
                    confirmLabel = "Delete",
                    onConfirm = remember(p, apps, scope, myApps, repo) {
                        {
                            // Because apps is a remember key, this lambda is rebuilt when the list
                            // changes, so the lookup below sees current entries; a null result is
                            // passed on unchanged.
                            val slug = p.slug
                            // Launcher entry registered for this project, if any
                            val app = apps.find { it.workspaceSlug == slug }
                            pendingDeleteWs = null
                            scope.launch {
                                dashboardDeleteProject(
                                    app, repo, myApps, slug, diskProjects,
                                )
                            }
                        }
                    },
                    onDismiss = remember { { pendingDeleteWs = null } },
                )
            }
        }

        companion object {
            /**
             * Returns at once; the write and any geolocation clearing run later on the given
             * scope, in that order.
             */
            fun applyGrant(
                scope: CoroutineScope,
                repo: AppRepository,
                app: WebAppEntity,
                capability: Capability,
                level: GrantLevel,
            ) {
                scope.launch {
                    repo.setGrant(app.id, capability, level)
                    if (capability == Capability.GEOLOCATION && level == GrantLevel.DENIED) {
                        // Only the denied geolocation case touches WebView state; every other
                        // capability or level just updates the repository.
                        GeolocationPermissions.getInstance().clear(app.origin)
                    }
                }
            }
        }
    }
