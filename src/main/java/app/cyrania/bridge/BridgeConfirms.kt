package app.cyrania.bridge

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/**
 * User confirmation handshake. A caller registers a pending confirm under an id and awaits it;
 * BridgeConfirms.complete(id) delivers the user's Allow/Deny answer.
 */
object BridgeConfirms {
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    fun register(id: String): CompletableDeferred<Boolean> =
        CompletableDeferred<Boolean>().also { pending[id] = it }

    fun complete(id: String, allowed: Boolean) {
        // remove() hands the deferred over only once, so a repeated or late answer for the same id
        // is dropped.
        pending.remove(id)?.complete(allowed)
    }
}
