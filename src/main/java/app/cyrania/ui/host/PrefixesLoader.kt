package app.cyrania.ui.host

import app.cyrania.data.InstalledWebApp

/**
 * Loads the app's set of granted method prefixes through the activity.
 */
internal class PrefixesLoader(
    private val activity: WebViewHostActivity,
    private val installed: InstalledWebApp,
) {
    /**
     * Nothing is cached: each call asks the activity again.
     */
    suspend operator fun invoke(): Set<String> = activity.grantedPrefixesOf(installed)
}
