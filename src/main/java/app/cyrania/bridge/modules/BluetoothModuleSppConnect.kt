package app.cyrania.bridge.modules

import android.bluetooth.BluetoothAdapter
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.bridge.BridgeRequest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens an RFCOMM socket to `mac` for the service `uuid`, remembers the
 * socket and the upper-cased address for the calling web app and starts
 * reading from it. On any failure the web app's socket is closed and an
 * Err is returned.
 */
internal suspend fun BluetoothModule.sppConnect(
    adapter: BluetoothAdapter,
    mac: String,
    uuid: UUID,
    request: BridgeRequest,
): BridgeOutcome = withContext(Dispatchers.IO) {
    runCatching {
        // An invalid MAC makes getRemoteDevice throw, which lands in the Err branch below.
        val device = adapter.getRemoteDevice(mac)
        val socket = device.createRfcommSocketToServiceRecord(uuid)
        // connect() blocks until the link is up or fails, hence Dispatchers.IO.
        socket.connect()
        sockets[request.webAppId] = socket
        // Upper-cased so disconnect events report one form, e.g. aa:bb:… becomes AA:BB:….
        macs[request.webAppId] = mac.uppercase()
        startSppRead(request.webAppId, socket)
        BridgeOutcome.Ok()
    }.getOrElse { e ->
        closeQuietly(request.webAppId)
        BridgeOutcome.Err("unsupported", e.message ?: "connect failed")
    }
}
