/*
 * Holds one awaiting deferred per request id for folder-tree picks and for media picks. The
 * register call returns the deferred to await, and the complete call removes and answers it once,
 * ignoring ids that are not registered. A media pick always completes with a MediaPickResult,
 * whose fields may be null.
 */
package app.cyrania.bridge

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/** Process-wide holder of pending tree and media picker results, keyed by request id. */
object BridgePicks {
    private val treePending = ConcurrentHashMap<String, CompletableDeferred<String?>>()
    private val mediaPending = ConcurrentHashMap<String, CompletableDeferred<MediaPickResult?>>()

    fun registerTree(id: String): CompletableDeferred<String?> =
        CompletableDeferred<String?>().also { treePending[id] = it }
    fun completeTree(id: String, uri: String?) {
        treePending.remove(id)?.complete(uri)
    }

    fun registerMedia(id: String): CompletableDeferred<MediaPickResult?> =
        CompletableDeferred<MediaPickResult?>().also { mediaPending[id] = it }
    fun completeMedia(id: String, uri: String?, mime: String?) {
        mediaPending.remove(id)?.complete(MediaPickResult(uri, mime))
    }
}
