package app.cyrania.ui.host

import android.webkit.GeolocationPermissions

// Answers a geolocation prompt unless the activity is already destroyed.
internal class GeoPermissionReply(
    private val activity: WebViewHostActivity,
    private val callback: GeolocationPermissions.Callback?,
    private val origin: String,
    private val allowed: Boolean
) {
    fun run() {
        if (activity.destroyed) return
        // The final false means the answer is not retained, so this origin may be prompted again.
        callback?.invoke(origin, allowed, false)
    }
}
