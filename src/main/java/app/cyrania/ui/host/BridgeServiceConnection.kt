/*
 * Hands the bound BridgeService to the activity, and on disconnect clears it from both the
 * activity and its JS bridge.
 */
package app.cyrania.ui.host

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import app.cyrania.bridge.BridgeService

class BridgeServiceConnection(private val activity: WebViewHostActivity) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The service is assigned first, so it is already set when attachBridge is called.
        activity.service = (binder as BridgeService.LocalBinder).service()
        activity.attachBridge()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        activity.jsBridge?.service = null
        activity.service = null
    }
}
