/*
 * Fixed error code strings of the bridge protocol, matching the literal codes that BridgeService
 * and FreedomJsBridge send.
 */
package app.cyrania.bridge

object BridgeErrors {
    const val ORIGIN_MISMATCH = "origin_mismatch"
    const val INVALID_ARGS = "invalid_args"
    const val UNSUPPORTED = "unsupported"
    const val ROLE_MISSING = "role_missing"
    const val NOT_GRANTED = "not_granted"
    const val CANCELLED = "cancelled"
    const val OS_PERMISSION_MISSING = "os_permission_missing"
    const val BRIDGE_NOT_READY = "bridge_not_ready"
}
