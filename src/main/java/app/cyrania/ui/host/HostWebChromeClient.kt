/*
 * Routes a WebView's permission requests to the host activity. Location prompts are handed to the
 * activity inside its lifecycle coroutine scope. For camera and microphone, each requested
 * resource is checked against the installed app's MEDIA_CAPTURE grant level in the shared
 * repository, and every decision is logged. The granted subset is then passed back to the activity
 * on the main thread.
 */
package app.cyrania.ui.host

import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

import androidx.lifecycle.lifecycleScope

import app.cyrania.CyraNiaApp
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.data.InstalledWebApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * WebView permission requests: the location prompt, and the app's MEDIA_CAPTURE grant level for
 * camera and microphone resources.
 */
internal class HostWebChromeClient(
    private val activity: WebViewHostActivity,
    private val installed: InstalledWebApp,
) : WebChromeClient() {

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback,
    ) {
        // The lifecycle scope ties the prompt to the activity, so the coroutine is cancelled if
        // the activity is destroyed.
        activity.lifecycleScope.launch {
            activity.showGeolocationPrompt(origin, callback)
        }
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // A null request has nothing to answer, so nothing is granted or logged.
        if (request == null) return
        activity.lifecycleScope.launch {
            val repo = CyraNiaApp.instance.repository
            val grantedResources = mutableListOf<String>()
            request.resources.forEach { res ->
                when (res) {
                    // Camera/microphone: granted by the app's MEDIA_CAPTURE grant level
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                        // Only DENIED blocks the resource; every other grant level counts as
                        // allowed.
                        val allowed = repo.grantLevel(
                            installed.id,
                            Capability.MEDIA_CAPTURE,
                        ) != GrantLevel.DENIED
                        if (allowed) {
                            grantedResources.add(res)
                            repo.log(
                                installed.id, "webview", Capability.MEDIA_CAPTURE.id, res, "ok",
                            )
                        } else {
                            repo.log(
                                installed.id, "webview", Capability.MEDIA_CAPTURE.id, res, "denied",
                            )
                        }
                    }
                    else -> {
                        // Other resources are not granted, only logged
                        repo.log(installed.id, "webview", "media", res, "ignored")
                    }
                }
            }
            // The list is handed over even when it is empty. For example, a request for video and
            // audio while MEDIA_CAPTURE is DENIED logs two denials and passes an empty list.
            withContext(Dispatchers.Main) {
                activity.grantPermissionRequest(grantedResources, request)
            }
        }
    }
}
