/*
 * Posts a system notification for a web app after checking its arguments and the OS notification
 * permission. The notification is filed under the request's webAppId.
 */
package app.cyrania.bridge.modules

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.cyrania.bridge.BridgeModule
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.bridge.BridgeRequest
import app.cyrania.bridge.OriginNotifications
import app.cyrania.bridge.jsonArg
import app.cyrania.data.originOf

class NotifyModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        if (request.method != "notify.post") {
            return BridgeOutcome.Err("unsupported", request.method)
        }
        val title = jsonArg(request.args, "title")
            ?: return BridgeOutcome.Err("invalid_args", "title required")
        val body = jsonArg(request.args, "body")
            ?: return BridgeOutcome.Err("invalid_args", "body required")
        val url = jsonArg(request.args, "url")
        // url is optional. When it is given, its origin must equal the calling origin, so a page
        // can only link its notification back to its own origin.
        if (url != null && originOf(url) != request.origin) {
            return BridgeOutcome.Err("invalid_args", "url must be same origin")
        }
        // Argument errors are reported before the permission check, so a malformed call fails the
        // same way with or without the permission.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return BridgeOutcome.Err("os_permission_missing", "POST_NOTIFICATIONS not granted")
        }
        OriginNotifications.post(context, request.webAppId, title, body, url)
        return BridgeOutcome.Ok()
    }
}
