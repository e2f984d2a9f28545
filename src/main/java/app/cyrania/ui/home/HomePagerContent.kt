/*
 * Renders each page of the home pager: page 0 is the recents home screen with a pull gesture wired
 * to search and the agent panel, and any other page is the all-apps list with URL entry and launch
 * shortcuts. The class owns no state of its own; every MutableState and Animatable comes in
 * through the constructor, so whatever the callbacks write is seen by the screen that created
 * them. Callbacks are wrapped in remember so their identity holds across recompositions. Adding a
 * web app clears the old error and then submits the URL on the supplied coroutine scope.
 */
package app.cyrania.ui.home

import android.content.Intent
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import app.cyrania.config.FreedomConfig
import app.cyrania.data.AppRepository
import app.cyrania.data.WebAppEntity
import app.cyrania.ui.dashboard.DashboardActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HomePagerContent(
    private val recents: List<Launchable>,
    private val activity: HomeActivity,
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val openPx: Float,
    private val agentOpenPx: Float,
    private val searchGesturesReady: State<Boolean>,
    private val config: FreedomConfig,
    private val pull: Animatable<Float, AnimationVector1D>,
    private val agentReveal: Animatable<Float, AnimationVector1D>,
    private val searchOpen: MutableState<Boolean>,
    private val agentOpen: MutableState<Boolean>,
    private val agentSpringIn: SpringSpec<Float>,
    private val query: MutableState<String>,
    private val pagerState: PagerState,
    private val apps: State<List<WebAppEntity>>,
    private val nativeApps: State<List<NativeApp>>,
    private val url: MutableState<String>,
    private val error: MutableState<String?>,
    private val hasApiKey: MutableState<Boolean>,
) {
    /**
     * Picks the layout from page alone: page 0 gives the home screen, and page 1, page 2 or any
     * other index gives the all-apps page.
     */
    @Composable
    @Suppress("LongMethod", "NestedBlockDepth")
    operator fun invoke(pagerScope: PagerScope, page: Int) {
            if (page == 0) {
                HomeScreen(
                    recents = recents,
                    onOpen = remember(activity, scope, repository) {
                        // remember keyed on activity, scope and repository builds the open handler
                        // once and rebuilds it only if one of those three changes; the all-apps
                        // page does the same.
                        openLaunchable(activity, scope, repository)
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(
                            searchOpen.value,
                            openPx,
                            agentOpenPx,
                            searchGesturesReady.value,
                        ) {
                            // The pointerInput keys restart this block when searchOpen, either
                            // pixel threshold or gesture readiness changes, so the gesture never
                            // runs with values captured before that change. pullGesture gets the
                            // State and Animatable objects themselves, so it can read and set them
                            // while a drag is in progress.
                            pullGesture(
                                agentOpenPx,
                                config,
                                pull,
                                scope,
                                searchGesturesReady,
                                searchOpen,
                                agentOpen,
                                agentReveal,
                                agentSpringIn,
                                openPx,
                                query,
                            )
                        },
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // urlFieldActive is true only when the pager's current page is exactly 1 and
                    // search gestures are ready. For example, page 1 with readiness true gives
                    // true, while page 2 gives false even though it shows this same layout.
                    AllAppsPage(
                        // Apps outside a workspace, plus pinned workspace apps
                        webApps = apps.value.filter { it.workspaceSlug == null || it.pinned },
                        nativeApps = nativeApps.value,
                        url = url.value,
                        onUrlChange = remember { { url.value = it } },
                        installError = error.value,
                        onAddWebApp = remember(scope, activity) {
                            {
                                // Clearing the error first removes a message left by an earlier
                                // attempt; the submission can set it again if it fails.
                                error.value = null
                                // launch returns at once, so the tap handler never waits for the
                                // manifest fetch.
                                scope.launch { submitUrl(url, activity, error) }
                                // The explicit Unit makes the lambda return Unit instead of the
                                // Job that launch returns; the Unit lines in the other handlers
                                // end their lambdas the same way.
                                Unit
                            }
                        },
                        onOpen = remember(activity, scope, repository) {
                            openLaunchable(activity, scope, repository)
                        },
                        onDashboard = remember(activity) {
                            {
                                // This Intent carries no tab extra, unlike the My Apps handler
                                // below, which adds the projects tab.
                                activity.startActivity(
                                    Intent(
                                        activity,
                                        DashboardActivity::class.java,
                                    ),
                                )
                                Unit
                            }
                        },
                        onSettings = remember(activity) {
                            {
                                // Opens the system Settings screen through the platform action
                                // rather than a class inside the app.
                                activity.startActivity(
                                    Intent(Settings.ACTION_SETTINGS),
                                )
                                Unit
                            }
                        },
                        onAi = remember(scope, agentReveal) {
                            { showAgent(scope, agentOpen, agentReveal, agentSpringIn) }
                        },
                        hasApiKey = hasApiKey.value,
                        onMyApps = remember(activity) {
                            {
                                // The projects list is the dashboard's Projects tab.
                                activity.startActivity(
                                    Intent(activity, DashboardActivity::class.java)
                                        .putExtra(DashboardActivity.EXTRA_TAB, DashboardActivity.TAB_PROJECTS),
                                )
                                Unit
                            }
                        },
                        urlFieldActive = pagerState.currentPage == 1 && searchGesturesReady.value,
                    )
                }
            }
        }

    /**
     * Passes the same url and error states to manifestConsent, which can set the error again if the
     * fetch fails.
     */
    private suspend fun submitUrl(
        url: MutableState<String>,
        activity: HomeActivity,
        error: MutableState<String?>,
    ) {
        // The URL is passed as a lambda, so manifestConsent reads whatever the field holds when it
        // reads it, not a copy taken when the coroutine started.
        manifestConsent({ url.value }, activity) { error.value = it }
    }
}
