/*
 * Room DAO for the usage log: a Flow that re-emits the newest rows, capped at a limit, whenever
 * the table changes, plus a plain insert.
 */
package app.cyrania.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UsageLogDao {
    // live tail, newest-first
    @Query("SELECT * FROM usage_log ORDER BY timestamp DESC LIMIT :limit")
    fun observeRecent(limit: Int = 200): Flow<List<UsageLogEntity>>

    /**
     * With no conflict strategy Room aborts on a duplicate key; rows left at id 0 get a fresh key.
     */
    @Insert
    suspend fun insert(row: UsageLogEntity)
}
