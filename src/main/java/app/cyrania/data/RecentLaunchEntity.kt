package app.cyrania.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One "recently opened" launcher shortcut. A single table holds both web
 * apps and native apps.
 *
 * [key] is stable per target (`web:<id>` / `native:<pkg>/<activity>`) so a
 * re-open upserts (REPLACE) instead of duplicating.
 */
@Entity(tableName = "recent_launches")
data class RecentLaunchEntity(
    @PrimaryKey val key: String,
    val kind: String,          // KIND_WEB or KIND_NATIVE
    val webAppId: String?,     // web only
    val packageName: String?,  // native only
    val activityName: String?, // native only
    val label: String,
    val launchedAt: Long,      // most-recent sort key
) {
    companion object {
        /**
         * Must stay "web", because RecentLaunchDao.deleteWeb matches this literal in its SQL.
         */
        const val KIND_WEB = "web"
        const val KIND_NATIVE = "native"

        // how many most-recent shortcuts are kept
        const val KEEP = 8

        fun webKey(webAppId: String) = "web:$webAppId"
        /**
         * For example, nativeKey("a.b", "a.b.Main") gives "native:a.b/a.b.Main". The same target
         * always yields the same key, so REPLACE overwrites its row.
         */
        fun nativeKey(packageName: String, activityName: String) = "native:$packageName/$activityName"
    }
}
