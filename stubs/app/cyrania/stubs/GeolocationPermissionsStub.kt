// Stand-in for the WebView's geolocation permission store (Robolectric has no WebView provider):
// GeolocationPermissions.getInstance() answers from an in-memory set of allowed origins.
// Registered as a Robolectric shadow in src/test/resources/robolectric.properties.
package app.cyrania.stubs

import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GeolocationPermissions::class)
class GeolocationPermissionsStub {
    companion object {
        /** Origins currently allowed, as the WebView would remember them. */
        val allowed: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

        private val store = object : GeolocationPermissions() {
            override fun getOrigins(callback: ValueCallback<MutableSet<String>>) = callback.onReceiveValue(allowed.toMutableSet())
            override fun getAllowed(origin: String, callback: ValueCallback<Boolean>) = callback.onReceiveValue(origin in allowed)
            override fun clear(origin: String) { allowed.remove(origin) }
            override fun allow(origin: String) { allowed.add(origin) }
            override fun clearAll() = allowed.clear()
        }

        @JvmStatic @Implementation
        fun getInstance(): GeolocationPermissions = store
    }
}
