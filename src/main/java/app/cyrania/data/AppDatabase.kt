/*
 * Declares the Room database over six entity tables at schema version 5, with one DAO accessor per
 * table. The companion holds step migrations from version 1 up to 5. Each step only creates tables
 * or adds columns, so rows already stored survive an upgrade. Room uses a migration only when it
 * is passed to the database builder. With exportSchema off, no schema JSON is written.
 */
package app.cyrania.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room checks the migrated schema against these entities, so each column created in the migration
 * SQL must match its entity field in type and nullability.
 */
@Database(
    entities = [WebAppEntity::class, GrantEntity::class, UsageLogEntity::class, PendingEventEntity::class, RecentLaunchEntity::class, AlarmEntity::class],
    version = 5,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun webApps(): WebAppDao
    abstract fun grants(): GrantDao
    abstract fun usageLog(): UsageLogDao
    abstract fun pendingEvents(): PendingEventDao
    abstract fun recentLaunches(): RecentLaunchDao
    abstract fun alarms(): AlarmDao

    companion object {
        // v1 → v2: a new recents table; all existing rows preserved.
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS recent_launches (
                        `key` TEXT NOT NULL PRIMARY KEY,
                        kind TEXT NOT NULL,
                        webAppId TEXT,
                        packageName TEXT,
                        activityName TEXT,
                        label TEXT NOT NULL,
                        launchedAt INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        // v2 → v3: the approved directory tree URI + the alarms table;
        // existing rows preserved.
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable TEXT with no default, so existing rows read back with filesTreeUri
                // null.
                db.execSQL("ALTER TABLE web_apps ADD COLUMN filesTreeUri TEXT")
                // Column types and nullability mirror AlarmEntity; url is the only nullable
                // column.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS alarms (
                        id TEXT NOT NULL PRIMARY KEY,
                        webAppId TEXT NOT NULL,
                        triggerAt INTEGER NOT NULL,
                        title TEXT NOT NULL,
                        body TEXT NOT NULL,
                        url TEXT
                    )
                    """.trimIndent()
                )
            }
        }

        // v3 → v4 (biometric confirmation gate): a plain 0/1 column, existing
        // rows default to off.
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite rejects adding a NOT NULL column without a non-null default, so DEFAULT 0
                // is required; existing apps then read as not requiring biometric confirmation.
                db.execSQL(
                    "ALTER TABLE web_apps ADD COLUMN confirmBiometric INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        // v4 → v5: workspaceSlug nullable, pinned 0/1, lastOpenedAt nullable
        // long. All defaults/nullable so existing rows migrate untouched.
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE web_apps ADD COLUMN workspaceSlug TEXT")
                db.execSQL("ALTER TABLE web_apps ADD COLUMN pinned INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE web_apps ADD COLUMN lastOpenedAt INTEGER")
            }
        }
    }
}
