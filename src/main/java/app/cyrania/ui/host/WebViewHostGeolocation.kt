package app.cyrania.ui.host

import android.webkit.GeolocationPermissions

/** Geolocation prompt: hands the origin (empty when missing) to handleGeo. */
internal suspend fun WebViewHostActivity.showGeolocationPrompt(
    origin: String?,
    callback: GeolocationPermissions.Callback,
) = handleGeo(origin.orEmpty(), callback)
