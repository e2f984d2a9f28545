/*
 * Builds the process-wide singletons at launch: the Room database with its migrations, a
 * repository over it, a started config store and the my-apps store, then warms the native drawer.
 * Other code reaches them through the companion's instance.
 */
package app.cyrania

import android.app.Application
import android.content.Context

import androidx.room.Room

import app.cyrania.config.ConfigStore
import app.cyrania.data.AppDatabase
import app.cyrania.data.AppRepository
import app.cyrania.ui.home.NativeDrawer
import app.cyrania.workspace.MyAppsStore

class CyraNiaApp : Application() {
    lateinit var database: AppDatabase
        private set
    lateinit var repository: AppRepository
        private set
    lateinit var configStore: ConfigStore
        private set
    lateinit var myApps: MyAppsStore
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        database = Room.databaseBuilder(this, AppDatabase::class.java, "freedom.db")
            .addMigrations(
                AppDatabase.MIGRATION_1_2,
                AppDatabase.MIGRATION_2_3,
                AppDatabase.MIGRATION_3_4,
                AppDatabase.MIGRATION_4_5,
            )
            .build()
        // Must follow the database assignment, since the repository is built over it.
        repository = AppRepository(database)
        configStore = ConfigStore(this).also { it.start() }
        myApps = MyAppsStore(this)
        NativeDrawer.warm(this)
    }

    companion object {
        /**
         * Reading this before onCreate runs throws, as with any unset lateinit property.
         */
        lateinit var instance: CyraNiaApp
            private set
    }
}
