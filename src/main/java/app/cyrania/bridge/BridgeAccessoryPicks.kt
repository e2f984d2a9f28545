/*
 * Parks one CompletableDeferred per request id for each of three accessory flows, so a coroutine
 * can register an id, start a picker or prompt elsewhere, and await the answer. The matching
 * complete call delivers that answer. Each complete removes the entry before completing it, so an
 * id is answered at most once and an unknown or repeated id does nothing.
 */
package app.cyrania.bridge

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/** Awaiting results from the NFC / USB / Bluetooth pickers, keyed by request id. */
object BridgeAccessoryPicks {
    private val nfcPending = ConcurrentHashMap<String, CompletableDeferred<NfcReadResult?>>()
    private val usbPending = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    private val bleEnablePending = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    fun registerNfc(id: String): CompletableDeferred<NfcReadResult?> =
        CompletableDeferred<NfcReadResult?>().also { nfcPending[id] = it }
    fun completeNfc(id: String, result: NfcReadResult?) {
        nfcPending.remove(id)?.complete(result)
    }

    fun registerUsbPermission(id: String): CompletableDeferred<Boolean> =
        CompletableDeferred<Boolean>().also { usbPending[id] = it }
    fun completeUsbPermission(id: String, granted: Boolean) {
        usbPending.remove(id)?.complete(granted)
    }

    fun registerBleEnable(id: String): CompletableDeferred<Boolean> =
        CompletableDeferred<Boolean>().also { bleEnablePending[id] = it }
    fun completeBleEnable(id: String, granted: Boolean) {
        bleEnablePending.remove(id)?.complete(granted)
    }
}
