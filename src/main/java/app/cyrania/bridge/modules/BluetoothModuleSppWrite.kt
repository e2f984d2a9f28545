package app.cyrania.bridge.modules

import android.bluetooth.BluetoothSocket
import app.cyrania.bridge.BridgeOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes [bytes] to [socket]'s output stream and flushes it, off the
 * caller's thread. Any failure is reported as an Err.
 */
internal suspend fun sppWrite(socket: BluetoothSocket, bytes: ByteArray): BridgeOutcome =
    withContext(Dispatchers.IO) {
        // Also catches the IOException thrown when the socket is already closed.
        runCatching {
            // Can block while the peer is not reading, so it runs on the IO dispatcher.
            socket.outputStream.write(bytes)
            // Pushes buffered bytes out before Ok is returned.
            socket.outputStream.flush()
            BridgeOutcome.Ok()
        }.getOrElse { e ->
            BridgeOutcome.Err("unsupported", e.message ?: "write failed")
        }
    }
