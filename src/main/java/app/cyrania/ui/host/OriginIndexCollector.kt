/*
 * Replaces the activity's whole origin-to-id map on each app list emission.
 */
package app.cyrania.ui.host

import app.cyrania.data.WebAppEntity
import app.cyrania.data.canonicalOrigin
import kotlinx.coroutines.flow.FlowCollector

internal class OriginIndexCollector(private val activity: WebViewHostActivity) : FlowCollector<List<WebAppEntity>> {
    /**
     * When two apps share a canonical origin, associate keeps the later one's id; an empty list
     * gives an empty map.
     */
    override suspend fun emit(value: List<WebAppEntity>) {
        // Index app ids by their canonical origin.
        activity.originIndex = value.associate { canonicalOrigin(it.origin) to it.id }
    }
}
