/*
 * Binds one installed app so its granted prefixes can be fetched from the activity when needed.
 */
package app.cyrania.ui.host

import app.cyrania.data.InstalledWebApp

internal class GrantedPrefixesLoader(
    private val activity: WebViewHostActivity,
    private val installed: InstalledWebApp
) {
    suspend fun load(): Set<String> = activity.grantedPrefixesOf(installed)
}
