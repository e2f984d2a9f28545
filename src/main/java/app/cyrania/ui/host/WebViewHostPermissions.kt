package app.cyrania.ui.host

import android.webkit.PermissionRequest

/** Grants the allowed resources, or denies when none are allowed; skipped once destroyed. */
internal fun WebViewHostActivity.grantPermissionRequest(
    allow: List<String>,
    request: PermissionRequest,
) {
    // Once destroyed, the request is neither granted nor denied.
    if (destroyed) return
    if (allow.isEmpty()) request.deny() else request.grant(allow.toTypedArray())
}
