package app.cyrania.ui.host

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Re-applies [WebViewHostActivity.applyNetwork] whenever a network becomes
 * available, is lost or changes its capabilities.
 */
class NetworkChangeCallback(private val activity: WebViewHostActivity) :
    ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = activity.applyNetwork()
    override fun onLost(network: Network) = activity.applyNetwork()
    /**
     * All three callbacks ignore the network passed in and rerun applyNetwork whole, including
     * capability-only changes.
     */
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
        activity.applyNetwork()
}
