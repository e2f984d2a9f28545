package app.cyrania.bridge.modules

import android.bluetooth.BluetoothSocket
import android.util.Base64
import app.cyrania.bridge.BridgeService
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Read pump. Launches a coroutine that reads the socket's `InputStream`
 * until EOF and emits each chunk as a `bluetooth.sppData` event. When
 * reading ends or fails, a `bluetooth.sppConnection { connected: false }`
 * event is emitted.
 */
internal fun BluetoothModule.startSppRead(webAppId: String, socket: BluetoothSocket) {
    launch {
        // Each sppData event carries at most 1024 bytes; longer messages arrive split across
        // events.
        val buf = ByteArray(1024)
        try {
            val stream = socket.inputStream
            while (true) {
                val n = stream.read(buf)
                // read returns -1 at end of stream; 0 also ends the loop.
                if (n <= 0) break
                // Copied because buf is reused by the next read; n = 5 gives a 5-byte chunk.
                val chunk = buf.copyOf(n)
                val payload = buildJsonObject {
                    put("base64", JsonPrimitive(Base64.encodeToString(chunk, Base64.NO_WRAP)))
                }.toString()
                // With no service running, the chunk is dropped but reading continues.
                BridgeService.instanceOrNull()?.emit(
                    webAppId,
                    "bluetooth.sppData",
                    payload,
                )
            }
        } catch (e: Exception) {
            // socket closed under us; falls through to the
            // disconnect-event emit
        }
        // Only the owning web app receives the disconnect event.
        val disconnectAddr = macs[webAppId]
        val disconnectPayload = buildJsonObject {
            put("connected", JsonPrimitive(false))
            // Empty string when no address is recorded for this web app.
            put("address", JsonPrimitive(disconnectAddr ?: ""))
        }.toString()
        BridgeService.instanceOrNull()?.emit(
            webAppId,
            "bluetooth.sppConnection",
            disconnectPayload,
        )
    }
}
