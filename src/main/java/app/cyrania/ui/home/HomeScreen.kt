/*
 * Builds the launcher's home screen and the gesture logic around it. HomeScreen collects the web
 * apps, native apps, recents and the activity's flags, turns recents into Launchables, and hands
 * its state holders to HomePagerContent, which draws the two pages. One Animatable, pull, counted
 * in pixels against openPx, drives the search overlay: drags and nested scrolls move it, snapPull
 * settles it, and closeSearch takes it back to 0. agentReveal runs from 0 to 1 for the agent
 * sheet; showAgent sets agentOpen before springing in and hideAgent springs out before clearing
 * it, and each overlay stays composed while its flag or its animation value is above zero.
 */
package app.cyrania.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import app.cyrania.agent.AgentKeyStore
import app.cyrania.agent.AgentSession
import app.cyrania.config.FreedomConfig
import app.cyrania.data.AppRepository
import app.cyrania.data.RecentLaunchEntity
import app.cyrania.ui.agent.HomeAgentOverlay
import app.cyrania.ui.theme.LocalFreedomConfig
import app.cyrania.ui.workspace.WorkspaceLaunchActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The home screen: a two-page pager (recents dock, then all apps), the search overlay that a pull
 * on page 0 opens, and the agent sheet.
 */
@Composable
fun HomeScreen(activity: HomeActivity, repository: AppRepository) {
    val config = LocalFreedomConfig.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The full search pull in pixels; for example, swipeOpenDp 100 at a density of 2.5 gives 250
    // px.
    val openPx = with(density) { config.home.swipeOpenDp.dp.toPx() }
    val agentOpenPx = with(density) { config.home.agentOpenDp.dp.toPx() }

    // The pager always has exactly two pages, 0 and 1.
    val pagerState = rememberPagerState { 2 }
    val pull = remember { Animatable(0f) }
    val agentReveal = remember { Animatable(0f) }
    val agentSpringIn = remember { spring<Float>(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow) }
    val agentSpringOut = remember { spring<Float>(stiffness = Spring.StiffnessMedium) }
    val searchOpen = remember { mutableStateOf(false) }
    val agentOpen = remember { mutableStateOf(false) }
    // Starts at 1 until the agent overlay reports its measured height through onSheetHeight.
    val agentSheetH = remember { mutableFloatStateOf(1f) }
    val query = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val hasApiKey = remember { mutableStateOf(false) }

    val apps = repository.observeApps().collectAsState(initial = emptyList())
    val nativeApps = NativeDrawer.apps.collectAsState()
    val recentRows = repository.observeRecents().collectAsState(initial = emptyList())
    val searchGesturesReady = activity.gesturesReady.collectAsState()
    val reset = activity.homeReset.collectAsState()
    val wantAgent = activity.openAgent.collectAsState()

    // Recents rows point at apps by id or component; rows whose app is gone are skipped.
    val recents = recentRows.value.mapNotNull { row ->
        if (row.kind == RecentLaunchEntity.KIND_WEB) {
            // A web row whose app is no longer in the list gives null, and mapNotNull drops it.
            apps.value.firstOrNull { it.id == row.webAppId }?.let { Launchable.Web(it) }
        } else {
            // A native row missing its package or its activity name is dropped.
            val pkg = row.packageName ?: return@mapNotNull null
            val act = row.activityName ?: return@mapNotNull null
            // An app absent from the drawer list still shows, rebuilt from the stored label with
            // no icon, so its badge shows a letter.
            Launchable.Native(
                nativeApps.value.firstOrNull { it.packageName == pkg && it.activityName == act }
                    ?: NativeApp(row.label, pkg, act, null),
            )
        }
    }
    // Remembered, so the opener is built again only when the activity, scope or repository
    // changes.
    val opener = remember(activity, scope, repository) { openLaunchable(activity, scope, repository) }

    // The AI button is enabled once a key is stored; the key store is read off the main thread.
    LaunchedEffect(agentOpen.value) {
        // Keyed on agentOpen, so the check runs on first composition and again each time the sheet
        // opens or closes, which picks up a key saved inside the sheet.
        hasApiKey.value = withContext(Dispatchers.IO) { AgentKeyStore.get(activity) != null }
    }
    // The session notifies at the end of a turn only while the sheet is closed.
    SideEffect { AgentSession.panelOpen = agentOpen.value }
    // Runs on first composition and again each time homeReset emits a new value.
    LaunchedEffect(reset.value) {
        releasePullEffect(pagerState, reset, pull, searchOpen, query, scope, agentOpen, agentReveal, agentSpringOut)
    }
    LaunchedEffect(wantAgent.value) {
        agentRevealEffect(activity, wantAgent, scope, agentOpen, agentReveal, agentSpringIn)
    }
    // Reruns whenever the page, either overlay's open flag, or gesture readiness changes.
    LaunchedEffect(pagerState.currentPage, searchOpen.value, agentOpen.value, searchGesturesReady.value) {
        clearFocusWhenIdle(pagerState, focusManager, keyboard, searchOpen, agentOpen, searchGesturesReady)
    }
    // Search belongs to page 0: opening it brings page 0 back, leaving page 0 closes it.
    LaunchedEffect(searchOpen.value) { if (searchOpen.value) scrollToFirstPage(pagerState) }
    LaunchedEffect(pagerState.currentPage) {
        if (pagerState.currentPage != 0 && searchOpen.value) closeSearchEffect(pull, searchOpen, query)
    }
    // While the agent sheet is open this handler is disabled and Back is left to other handlers.
    BackHandler(enabled = searchOpen.value && !agentOpen.value) {
        scope.launch { closeSearchOnPull(pull, searchOpen, query) }
    }

    // HomePagerContent returns a function of the pager scope and page index, which the pager calls
    // for each page.
    val pages = HomePagerContent(
        recents, activity, scope, repository, openPx, agentOpenPx, searchGesturesReady, config, pull,
        agentReveal, searchOpen, agentOpen, agentSpringIn, query, pagerState, apps, nativeApps, url, error,
        hasApiKey,
    )
    Box(Modifier.fillMaxSize().background(config.shell.wallpaperColor)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page -> pages(this, page) }

        // The overlay stays composed while pull is above 0 after searchOpen goes false, so
        // closeSearch's slide back to 0 is still drawn.
        if (searchOpen.value || pull.value > 0f) {
            // Apps with no workspace slug always appear in search; workspace projects appear only
            // when pinned.
            val web = apps.value.filter { it.workspaceSlug == null || it.pinned }.map { Launchable.Web(it) }
            AppSearchOverlay(
                progress = (pull.value / openPx).coerceIn(0f, 1f),
                query = query.value,
                onQueryChange = { query.value = it },
                results = filterLaunchables(query.value, web, nativeApps.value.map { Launchable.Native(it) }),
                searchOpen = searchOpen.value,
                onOpen = { item ->
                    opener(item)
                    scope.launch { closeSearch(pull, searchOpen, query) }
                },
                onDismiss = { scope.launch { closeSearchOnRelease(pull, searchOpen, query) } },
                onPullDelta = { dy -> scope.launch { dragPullSnap(pull, dy, openPx, searchOpen) } },
                onPullEnd = { scope.launch { snapPullEffect(pull, openPx, config, searchOpen, query) } },
                modifier = Modifier.nestedScroll(searchNestedScroll(pull, openPx, config, searchOpen, query, scope)),
            )
        }

        // As with search, the sheet stays composed while agentReveal is above 0, so its spring out
        // is drawn to the end.
        if (agentOpen.value || agentReveal.value > 0f) {
            HomeAgentOverlay(
                hasKey = hasApiKey.value,
                onSavedKey = { hasApiKey.value = true },
                onClose = { hideAgent(scope, agentOpen, agentReveal, agentSpringOut) },
                onOpenPreview = { slug -> activity.startActivity(WorkspaceLaunchActivity.intent(activity, slug)) },
                reveal = agentReveal.value,
                onHeaderDrag = { dy -> scope.launch { agentRevealDragEffect(agentReveal, dy, agentSheetH) } },
                onHeaderDragEnd = {
                    scope.launch { agentRevealSettleEffect(agentReveal, agentSpringIn, scope, agentOpen, agentSpringOut) }
                },
                onSheetHeight = { agentSheetH.floatValue = it },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/** Page 0: the wallpaper with the recents dock at the bottom. */
@Composable
fun HomeScreen(recents: List<Launchable>, onOpen: (Launchable) -> Unit, modifier: Modifier = Modifier) {
    Box(modifier) {
        RecentsDock(items = recents, onOpen = onOpen, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Scrolls of the search results move the pull once the list cannot: an overshoot past open is
 * taken back first, a scroll up past the list's end closes the overlay, and a fling settles it.
 */
private fun searchNestedScroll(
    pull: Animatable<Float, AnimationVector1D>,
    openPx: Float,
    cfg: FreedomConfig,
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
    scope: CoroutineScope,
) = object : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Acts only on an upward scroll while pull is past openPx. Example: pull 300, openPx 250,
        // available.y -80 gives next 250 and used -50, leaving -30 for the list.
        if (available.y >= 0f || pull.value <= openPx) return Offset.Zero
        val next = maxOf(openPx, pull.value + available.y)
        val used = next - pull.value
        // The amount used is computed from the value read now; the Animatable itself is moved in a
        // launched coroutine.
        scope.launch { nestedScrollPreEffect(pull, next) }
        return Offset(0f, used)
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Only user drags take the leftover; what a fling leaves is handled in onPostFling.
        if (available.y >= 0f || source != NestedScrollSource.UserInput) return Offset.Zero
        // Example: pull 250 and available.y -40 give 210. The result is clamped at 0, yet all of
        // available.y is reported as used: pull 20 with -50 gives 0 and still consumes -50.
        val next = (pull.value + available.y).coerceAtLeast(0f)
        scope.launch { nestedScrollPostEffect(pull, next) }
        return Offset(0f, available.y)
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // After a fling, an open search that is not resting exactly at openPx is settled; if the
        // pull has fallen below the snap threshold, snapPull closes search.
        if (pull.value != openPx && searchOpen.value) snapPull(pull, openPx, cfg, searchOpen, query)
        return Velocity.Zero
    }
}

/** Opens the agent sheet and springs it in. */
internal fun showAgent(
    scope: CoroutineScope,
    agentOpen: MutableState<Boolean>,
    agentReveal: Animatable<Float, AnimationVector1D>,
    agentSpringIn: SpringSpec<Float>,
) {
    // The flag is set first, so the overlay is composed before the reveal leaves 0.
    agentOpen.value = true
    scope.launch { agentReveal.animateTo(1f, agentSpringIn) }
}

/** Springs the agent sheet out, then marks it closed. */
internal fun hideAgent(
    scope: CoroutineScope,
    agentOpen: MutableState<Boolean>,
    agentReveal: Animatable<Float, AnimationVector1D>,
    agentSpringOut: SpringSpec<Float>,
) {
    // Does nothing only when the sheet is both closed and fully hidden; a partly revealed sheet
    // with agentOpen false is still animated out.
    if (!agentOpen.value && agentReveal.value == 0f) return
    scope.launch {
        agentReveal.animateTo(0f, agentSpringOut)
        // Cleared only after animateTo finishes; if another animation on agentReveal interrupts
        // it, the coroutine is cancelled and agentOpen stays true.
        agentOpen.value = false
    }
}

/** Closes search: clears the query and lets the pull fall back to 0. */
internal suspend fun closeSearch(
    pull: Animatable<Float, AnimationVector1D>,
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
) {
    // The flag and the query are cleared before the slide, so the results go empty while the
    // overlay falls away.
    searchOpen.value = false
    query.value = ""
    // Suspends until pull reaches 0 or another animation on it takes over.
    pull.animateTo(0f)
}

/** Settles a released pull: past the snap fraction of [openPx] search opens, otherwise it closes. */
internal suspend fun snapPull(
    pull: Animatable<Float, AnimationVector1D>,
    openPx: Float,
    cfg: FreedomConfig,
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
) {
    // Example: openPx 250 and snapFraction 0.4 give a threshold of 100; a pull of 120 opens and
    // animates to 250, while 80 closes search.
    if (pull.value >= openPx * cfg.home.snapFraction) {
        searchOpen.value = true
        pull.animateTo(openPx)
    } else {
        closeSearch(pull, searchOpen, query)
    }
}
