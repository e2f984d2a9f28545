package app.cyrania.ui.home

import androidx.compose.ui.graphics.ImageBitmap
import app.cyrania.data.RecentLaunchEntity
import app.cyrania.data.WebAppEntity

/** A launcher activity of another installed app, as LauncherApps lists it. */
data class NativeApp(
    val label: String,
    val packageName: String,
    val activityName: String,
    val icon: ImageBitmap?,
)

/** Something the home screen can open: an installed web app or a native app. */
sealed class Launchable {
    /** Unique across both kinds; the same form as the recents table's key. */
    abstract val key: String
    abstract val label: String
    abstract val subtitle: String?

    data class Web(val app: WebAppEntity) : Launchable() {
        override val key get() = RecentLaunchEntity.webKey(app.id)
        override val label get() = app.name
        override val subtitle get() = app.origin
    }

    data class Native(val app: NativeApp) : Launchable() {
        override val key get() = RecentLaunchEntity.nativeKey(app.packageName, app.activityName)
        override val label get() = app.label
        override val subtitle get() = app.packageName
    }
}
