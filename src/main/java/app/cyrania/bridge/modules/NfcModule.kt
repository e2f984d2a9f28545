/*
 * Reads one NFC tag by opening NfcReadActivity and suspending until it reports back through
 * BridgeAccessoryPicks, matched by a random request id. The bridge call does not return until that
 * result arrives.
 */
package app.cyrania.bridge.modules

import android.content.Context
import android.content.Intent
import app.cyrania.bridge.BridgeAccessoryPicks
import app.cyrania.bridge.BridgeModule
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.bridge.BridgeRequest
import app.cyrania.bridge.NfcReadResult
import app.cyrania.ui.nfc.NfcReadActivity
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.util.UUID

class NfcModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        if (request.method != "nfc.read") {
            return BridgeOutcome.Err("unsupported", request.method)
        }
        val id = UUID.randomUUID().toString()
        // The wait is registered before the activity starts, so the id already has a waiting entry
        // when the activity reports.
        val deferred = BridgeAccessoryPicks.registerNfc(id)
        val intent = Intent(context, NfcReadActivity::class.java).apply {
            // Needed to start an activity from a context that may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("requestId", id)
        }
        context.startActivity(intent)
        // A null result means cancelled. Otherwise idHex is always returned, and ndefText only
        // when present.
        val result: NfcReadResult = deferred.await()
            ?: return BridgeOutcome.Err("cancelled", "NFC read cancelled or unavailable")
        return BridgeOutcome.Ok(
            buildJsonObject {
                put("idHex", JsonPrimitive(result.idHex))
                result.ndefText?.let { put("ndefText", JsonPrimitive(it)) }
            }
        )
    }
}
