/*
 * Validates a URL taken from the bridge request and hands it to the OS as an ACTION_VIEW intent
 * wrapped in a chooser, refusing any scheme outside a fixed set.
 */
package app.cyrania.bridge.modules

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.cyrania.bridge.BridgeModule
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.bridge.BridgeRequest
import app.cyrania.bridge.jsonArg

/** `intents.open` — hand a URL to the OS (browser/map/mail) via an ACTION_VIEW
 *  chooser intent. Only URLs with an allow-listed scheme are opened. */
class IntentsModule(private val context: Context) : BridgeModule {

    companion object {
        private val ALLOWED_SCHEMES = setOf("http", "https", "mailto", "geo", "tel", "sms")
    }

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        // Only intents.open is served; every other method name is unsupported.
        if (request.method != "intents.open") return BridgeOutcome.Err("unsupported", request.method)
        val urlStr = jsonArg(request.args, "url")
            ?: return BridgeOutcome.Err("invalid_args", "url required")
        val uri = Uri.parse(urlStr)
        val scheme = uri.scheme?.lowercase()
            ?: return BridgeOutcome.Err("invalid_args", "invalid url")
        if (scheme !in ALLOWED_SCHEMES) return BridgeOutcome.Err("invalid_args", "scheme not allowed")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // The chooser gets its own FLAG_ACTIVITY_NEW_TASK because it is the intent actually
        // started, and starting an activity from a non-Activity context needs that flag. The URL
        // string doubles as the chooser title.
        context.startActivity(Intent.createChooser(intent, urlStr).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return BridgeOutcome.Ok()
    }
}
