/*
 * Looks up the named device among the attached ones and answers false when it is absent, or true
 * when access is already held. Otherwise it registers a receiver for a private action that is not
 * exported, hands the system a broadcast PendingIntent aimed at its own package, and waits. The
 * broadcast, or onDestroy if none arrives, settles the request through BridgeAccessoryPicks, and
 * the completed flag lets only the first answer through.
 */
package app.cyrania.ui.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import app.cyrania.bridge.BridgeAccessoryPicks

/**
 * Asks the system for access to one attached USB device (`deviceName`) and reports the answer
 * under `requestId`. It always answers, also when the device is gone or the activity ends first.
 */
class UsbPermissionActivity : ComponentActivity() {
    private var requestId = ""
    /**
     * Set by the first answer so that a later broadcast or onDestroy reports nothing more.
     */
    private var completed = false
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
        val deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME).orEmpty()
        val usb = getSystemService(UsbManager::class.java)
        // A null UsbManager, or no attached device with that name, ends the request as denied.
        val device = usb?.deviceList?.values?.firstOrNull { it.deviceName == deviceName }
            ?: return finishWith(false)
        if (usb.hasPermission(device)) return finishWith(true)
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) =
                finishWith(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) || usb.hasPermission(device))
        }
        receiver = r
        ContextCompat.registerReceiver(this, r, IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED)
        // The system fills in the grant extras, so the PendingIntent must be mutable.
        val reply = PendingIntent.getBroadcast(
            this, requestId.hashCode(), Intent(ACTION_USB_PERMISSION).setPackage(packageName),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        usb.requestPermission(device, reply)
    }

    override fun onDestroy() {
        receiver?.let { runCatching { unregisterReceiver(it) } }
        // Leaving before the reply broadcast arrives still answers the request, as denied.
        if (!completed) BridgeAccessoryPicks.completeUsbPermission(requestId, false)
        super.onDestroy()
    }

    private fun finishWith(granted: Boolean) {
        if (completed) return
        completed = true
        BridgeAccessoryPicks.completeUsbPermission(requestId, granted)
        finish()
    }

    companion object {
        const val EXTRA_REQUEST_ID = "requestId"
        const val EXTRA_DEVICE_NAME = "deviceName"
        private const val ACTION_USB_PERMISSION = "app.cyrania.USB_PERMISSION"
    }
}
