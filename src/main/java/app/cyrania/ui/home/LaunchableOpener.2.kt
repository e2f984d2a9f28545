package app.cyrania.ui.home

import app.cyrania.data.AppRepository
import kotlinx.coroutines.CoroutineScope

internal fun openLaunchable(activity: HomeActivity, scope: CoroutineScope, repo: AppRepository): (Launchable) -> Unit = LaunchableOpener(activity, scope, repo)

/**
 * Holds the activity, scope and repo so callers get a plain (Launchable) -> Unit that forwards
 * each item to open.
 */
private class LaunchableOpener(
    private val activity: HomeActivity,
    private val scope: CoroutineScope,
    private val repo: AppRepository,
) : (Launchable) -> Unit {
    override fun invoke(item: Launchable) = open(activity, scope, repo, item)
}
