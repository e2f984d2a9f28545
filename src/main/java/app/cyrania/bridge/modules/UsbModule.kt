/*
 * Routes usb.* bridge requests to handlers that list attached devices, obtain permission, and open
 * or close raw connections. When permission is missing, the request is registered under a random
 * id with BridgeAccessoryPicks, UsbPermissionActivity is started with that id, and the call
 * suspends on the returned deferred. All open connections live in one concurrent map keyed by web
 * app id and device name, which open, close and closeAll share.
 */
package app.cyrania.bridge.modules

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import app.cyrania.bridge.BridgeAccessoryPicks
import app.cyrania.bridge.BridgeModule
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.bridge.BridgeRequest
import app.cyrania.bridge.jsonArg
import app.cyrania.ui.usb.UsbPermissionActivity
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * USB host bridge: enumerate attached devices, request permission, open a raw
 * connection. Permission is requested through [UsbPermissionActivity].
 *
 * Opening is exclusive by `webAppId × deviceName` (a second web app gets
 * `not_granted`), `usb.close` is owner-only, and [closeAll] closes every
 * stored [UsbDeviceConnection].
 */
class UsbModule(private val context: Context) : BridgeModule {

    // raw connections keyed by "$webAppId\u0000$deviceName"
    private val openConnections = ConcurrentHashMap<String, UsbDeviceConnection>()

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        // Unknown method names return an unsupported error carrying the method name instead of
        // throwing.
        return when (request.method) {
            "usb.list" -> list()
            "usb.requestPermission" -> requestPermission(request)
            "usb.open" -> open(request)
            "usb.close" -> close(request)
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    private fun list(): BridgeOutcome {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val arr = buildJsonArray {
            // Only the values of deviceList are serialized, giving one object per attached device.
            for (device in usb.deviceList.values) {
                add(deviceJson(device))
            }
        }
        return BridgeOutcome.Ok(arr)
    }

    private suspend fun requestPermission(request: BridgeRequest): BridgeOutcome {
        val deviceName = jsonArg(request.args, "deviceName")
            ?: return BridgeOutcome.Err("invalid_args", "deviceName required")
        val granted = awaitPermission(deviceName)
        return BridgeOutcome.Ok(buildJsonObject { put("granted", JsonPrimitive(granted)) })
    }

    private suspend fun open(request: BridgeRequest): BridgeOutcome {
        val deviceName = jsonArg(request.args, "deviceName")
            ?: return BridgeOutcome.Err("invalid_args", "deviceName required")
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // An exact deviceName match against the attached devices is needed, so a detached device
        // fails before any permission prompt.
        val device = usb.deviceList.values.firstOrNull { it.deviceName == deviceName }
            ?: return BridgeOutcome.Err("invalid_args", "device not attached")
        if (!usb.hasPermission(device)) {
            if (!awaitPermission(deviceName)) {
                return BridgeOutcome.Err("cancelled", "USB permission denied")
            }
        }
        // Closing the caller's own earlier connection first means a repeat open by the same web
        // app replaces it instead of being reported as taken.
        closeOwned(request.webAppId, deviceName)
        // a device may be open in only one web app at a time
        val taken = openConnections.keys.any { it.endsWith("\u0000$deviceName") }
        if (taken) {
            return BridgeOutcome.Err("not_granted", "device is open in another web app")
        }
        val connection = usb.openDevice(device)
            ?: return BridgeOutcome.Err("unsupported", "could not open device")
        openConnections[key(request.webAppId, deviceName)] = connection
        return BridgeOutcome.Ok(buildJsonObject { put("opened", JsonPrimitive(true)) })
    }

    private fun close(request: BridgeRequest): BridgeOutcome {
        // Without deviceName, every connection owned by the calling web app is closed.
        val deviceName = jsonArg(request.args, "deviceName")
        if (deviceName != null) {
            closeOwned(request.webAppId, deviceName)
        } else {
            // The trailing NUL stops web app "a" from matching keys that belong to "ab".
            val prefix = "${request.webAppId}\u0000"
            openConnections.keys.filter { it.startsWith(prefix) }.forEach {
                openConnections.remove(it)?.close()
            }
        }
        return BridgeOutcome.Ok()
    }

    /** Close every open USB connection. */
    fun closeAll() {
        // runCatching lets one failing close leave the rest to be closed before the map is
        // cleared.
        openConnections.values.forEach { runCatching { it.close() } }
        openConnections.clear()
    }

    private fun closeOwned(webAppId: String, deviceName: String) {
        // Only the caller's own key is removed, so another web app's connection is untouched; a
        // missing key is a no-op.
        openConnections.remove(key(webAppId, deviceName))?.close()
    }

    private fun key(webAppId: String, deviceName: String): String = "$webAppId\u0000$deviceName"

    private suspend fun awaitPermission(deviceName: String): Boolean {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = usb.deviceList.values.firstOrNull { it.deviceName == deviceName }
            ?: return false
        // Devices that already have permission skip the activity entirely.
        if (usb.hasPermission(device)) return true
        val requestId = UUID.randomUUID().toString()
        // The deferred is registered before the activity starts, so it already exists under
        // requestId when the activity reports back.
        val deferred = BridgeAccessoryPicks.registerUsbPermission(requestId)
        val intent = Intent(context, UsbPermissionActivity::class.java).apply {
            // Android requires this flag when the context starting the activity is not itself an
            // Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("requestId", requestId)
            putExtra("deviceName", deviceName)
        }
        context.startActivity(intent)
        // Suspends until whatever completes the deferred supplies the granted flag.
        return deferred.await()
    }

    private fun deviceJson(device: UsbDevice) = buildJsonObject {
        put("deviceName", device.deviceName)
        put("vendorId", device.vendorId)
        put("productId", device.productId)
        // productName is left out of the object when the device reports none.
        device.productName?.let { put("productName", it) }
    }
}
