/*
 * Keeps a process-wide list of this user's launchable activities, excluding this app and sorted
 * case-insensitively by label, and publishes it as a StateFlow. The first warm call registers
 * LauncherApps callbacks and queues a refresh, and every package event queues another. The mutex
 * makes refreshes run one at a time. Each refresh publishes twice: first labels with icons carried
 * over from the previous list, then a list with icons drawn as square bitmaps.
 */
package app.cyrania.ui.home

import android.content.Context
import android.content.pm.LauncherApps
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NativeDrawer {
    /**
     * With a SupervisorJob, a failing refresh does not cancel the scope, so later refreshes still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _apps = MutableStateFlow<List<NativeApp>>(emptyList())
    val apps: StateFlow<List<NativeApp>> = _apps.asStateFlow()
    @Volatile private var started = false
    /** Refreshes run one at a time, so an older one cannot publish after a newer one. */
    private val refreshLock = Mutex()

    /** Starts background loading and package change listening; only the first call has effect. */
    fun warm(context: Context) {
        // Only the application context is kept by the callback and coroutines, so the caller's
        // context is not retained.
        val app = context.applicationContext
        // The check and set share the lock, so two racing first calls cannot both register
        // callbacks. The started flag is never reset.
        synchronized(this) {
            if (started) return
            started = true
        }
        listen(app)
        scope.launch { refreshLock.withLock { refresh(app) } }
    }

    private fun listen(app: Context) {
        // Without the service nothing listens, and the single refresh publishes an empty list.
        val las = app.getSystemService(LauncherApps::class.java) ?: return
        val callback = object : LauncherApps.Callback() {
            override fun onPackageAdded(packageName: String, user: UserHandle) = reload()
            override fun onPackageRemoved(packageName: String, user: UserHandle) = reload()
            override fun onPackageChanged(packageName: String, user: UserHandle) = reload()
            override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = reload()
            override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = reload()

            private fun reload() { scope.launch { refreshLock.withLock { refresh(app) } } }
        }
        // Callbacks arrive on the main thread; reload only launches work onto Default.
        las.registerCallback(callback, Handler(Looper.getMainLooper()))
    }

    private suspend fun refresh(app: Context) {
        val self = app.packageName
        // For example, density 2.0 gives 96 px, 3.5 gives 168 clamped to 128, and 0.75 gives 36
        // raised to 48.
        val sizePx = (48f * app.resources.displayMetrics.density).toInt().coerceIn(48, 128)
        val las = app.getSystemService(LauncherApps::class.java)
        val activities = withContext(Dispatchers.IO) {
            (las?.getActivityList(null, Process.myUserHandle()) ?: emptyList())
                .filter { it.applicationInfo.packageName != self }
                .sortedBy { it.label.toString().lowercase() }
        }
        // Entries are keyed by package/activity; with duplicate keys, associateBy keeps the last
        // entry.
        val old = _apps.value.associateBy { "${it.packageName}/${it.activityName}" }

        // Pass 1: shallow — labels + previously-cached icons (no decoding).
        val quick = activities.map { info ->
            val pkg = info.applicationInfo.packageName
            val act = info.componentName.className
            val key = "$pkg/$act"
            NativeApp(info.label.toString(), pkg, act, old[key]?.icon)
        }
        // Showing labels at once means new apps appear with a null icon until pass 2 publishes.
        _apps.value = quick

        // Pass 2: rasterize every icon on-device.
        // Reuse the icon in old[key] when the label is unchanged so those apps skip redecoding.
        val full = activities.map { info ->
            val pkg = info.applicationInfo.packageName
            val act = info.componentName.className
            val key = "$pkg/$act"
            val label = info.label.toString()
            val keep = old[key]?.takeIf { it.label == label && it.icon != null }?.icon
            // An icon that fails to load or draw becomes null instead of aborting the whole
            // refresh.
            val icon = keep ?: runCatching { info.getBadgedIcon(0).toIconBitmap(sizePx) }.getOrNull()
            NativeApp(label, pkg, act, icon)
        }
        _apps.value = full
    }
}

private fun Drawable.toIconBitmap(size: Int): ImageBitmap {
    // A bitmap already at the exact size is returned directly; anything else is scaled by its
    // bounds onto a new ARGB_8888 square.
    if (this is BitmapDrawable && bitmap != null && bitmap.width == size && bitmap.height == size) {
        return bitmap.asImageBitmap()
    }
    val bmp: Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    setBounds(0, 0, size, size)
    draw(canvas)
    return bmp.asImageBitmap()
}
