/*
 * Uninstalls a web app chosen from a list, by its id.
 */
package app.cyrania.ui.dashboard

import app.cyrania.data.AppRepository

internal suspend fun uninstallWebAppFromList(repository: AppRepository, id: String) {
    repository.uninstall(id)
}
