/*
 * Room data-access interface for the alarms table: upsert, lookup and delete by id, and listing
 * either every row or the rows of one web app.
 */
package app.cyrania.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AlarmDao {
    /**
     * REPLACE makes an insert with an existing id overwrite that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: AlarmEntity)

    @Query("SELECT * FROM alarms WHERE id = :id LIMIT 1")
    suspend fun get(id: String): AlarmEntity?

    @Query("DELETE FROM alarms WHERE id = :id")
    suspend fun delete(id: String)

    @Query("SELECT * FROM alarms WHERE webAppId = :webAppId")
    suspend fun forApp(webAppId: String): List<AlarmEntity>

    @Query("SELECT * FROM alarms")
    suspend fun all(): List<AlarmEntity>

    /** Deletes all alarms of one app. */
    @Query("DELETE FROM alarms WHERE webAppId = :webAppId")
    suspend fun deleteForApp(webAppId: String)
}
