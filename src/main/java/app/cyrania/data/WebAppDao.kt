/*
 * Room DAO for installed web apps: a live list ordered for display, single-row lookups by id,
 * origin or slug that return null on no match, a full snapshot, and upsert and delete keyed by id.
 */
package app.cyrania.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WebAppDao {
    /**
     * SQLite sorts nulls lowest, so never-opened apps come last under DESC; ties fall back to name
     * order.
     */
    @Query("SELECT * FROM web_apps ORDER BY lastOpenedAt DESC, name ASC")
    fun observeAll(): Flow<List<WebAppEntity>>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM web_apps WHERE id = :id")
    suspend fun get(id: String): WebAppEntity?

    @Query("SELECT * FROM web_apps WHERE origin = :origin LIMIT 1")
    suspend fun byOrigin(origin: String): WebAppEntity?

    // case-insensitive match on the workspace slug
    @Query("SELECT * FROM web_apps WHERE LOWER(workspaceSlug) = LOWER(:slug) LIMIT 1")
    suspend fun bySlug(slug: String): WebAppEntity?

    @Query("SELECT * FROM web_apps")
    suspend fun all(): List<WebAppEntity>

    /**
     * REPLACE removes any row with the same id and inserts this one, overwriting every column.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(app: WebAppEntity)

    /**
     * Deleting an unknown id does nothing; this query leaves recent_launches untouched.
     */
    @Query("DELETE FROM web_apps WHERE id = :id")
    suspend fun delete(id: String)
}
