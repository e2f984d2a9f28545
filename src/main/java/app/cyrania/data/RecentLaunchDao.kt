package app.cyrania.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecentLaunchDao {
    @Query("SELECT * FROM recent_launches ORDER BY launchedAt DESC LIMIT :limit")
    fun observe(limit: Int = 4): Flow<List<RecentLaunchEntity>>

    /**
     * A re-open reuses the same key, so it replaces its row instead of adding one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: RecentLaunchEntity)

    // prune to the most recent rows so the table stays tiny
    @Query(
        "DELETE FROM recent_launches WHERE `key` NOT IN " +
            "(SELECT `key` FROM recent_launches ORDER BY launchedAt DESC " +
            "LIMIT :keep)",
    )
    /**
     * Keeps the newest :keep rows by launchedAt. 0 empties the table; in SQLite a negative limit
     * deletes nothing. Rows tied on launchedAt are cut arbitrarily.
     */
    suspend fun trim(keep: Int)

    // drop every recent-launch tile for a removed web app
    @Query("DELETE FROM recent_launches WHERE kind = 'web' AND webAppId = :webAppId")
    suspend fun deleteWeb(webAppId: String)
}
