package app.cyrania.ui.home

import app.cyrania.data.AppRepository
import kotlinx.coroutines.CoroutineScope

/** Opener for a [Launchable]; dispatches to [openLaunchable]. */
internal class LaunchableOpener(
    private val activity: HomeActivity,
    private val scope: CoroutineScope,
    private val repo: AppRepository,
) : (Launchable) -> Unit {
    /**
     * Binds activity, scope and repo so callers can pass one function that takes only the item.
     */
    override fun invoke(item: Launchable) {
        openLaunchable(activity, scope, repo, item)
    }
}
