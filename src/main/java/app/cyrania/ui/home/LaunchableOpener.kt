package app.cyrania.ui.home

import android.content.ComponentName
import android.content.Intent
import app.cyrania.data.AppRepository
import app.cyrania.ui.host.WebViewHostActivity
import app.cyrania.ui.workspace.WorkspaceLaunchActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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

internal fun openLaunchable(activity: HomeActivity, scope: CoroutineScope, repo: AppRepository): (Launchable) -> Unit = LaunchableOpener(activity, scope, repo)

/**
 * Opens [item] and records the launch, so it shows in the recents dock. A web app opens in its
 * host, or through WorkspaceLaunchActivity (which records it) when it belongs to a workspace; a
 * native app opens its launcher activity.
 */
internal fun openLaunchable(activity: HomeActivity, scope: CoroutineScope, repo: AppRepository, item: Launchable) {
    when (item) {
        is Launchable.Web -> {
            val slug = item.app.workspaceSlug
            if (slug != null) {
                activity.startActivity(WorkspaceLaunchActivity.intent(activity, slug))
            } else {
                activity.startActivity(WebViewHostActivity.intent(activity, item.app.id))
                scope.launch(Dispatchers.IO) { repo.recordWebLaunch(item.app) }
            }
        }
        is Launchable.Native -> {
            val app = item.app
            val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(ComponentName(app.packageName, app.activityName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            // An app removed since the list was read cannot start; nothing is recorded then.
            if (runCatching { activity.startActivity(intent) }.isSuccess) {
                scope.launch(Dispatchers.IO) { repo.recordNativeLaunch(app.packageName, app.activityName, app.label) }
            }
        }
    }
}
