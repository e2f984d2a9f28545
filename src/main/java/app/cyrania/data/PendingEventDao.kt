package app.cyrania.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PendingEventDao {
    /**
     * Returns the new row id, the key that delete takes.
     */
    @Insert
    suspend fun insert(row: PendingEventEntity): Long

    /** FIFO read. */
    @Query("SELECT * FROM pending_events WHERE webAppId = :webAppId ORDER BY enqueuedAt ASC")
    suspend fun forApp(webAppId: String): List<PendingEventEntity>

    @Query("DELETE FROM pending_events WHERE id = :id")
    suspend fun delete(id: Long)

    /** Drop an app's oldest rows beyond [keep]. */
    @Query(
        "DELETE FROM pending_events WHERE id IN (" +
            "SELECT id FROM pending_events WHERE webAppId = :webAppId " +
            "ORDER BY enqueuedAt ASC, id ASC LIMIT MAX((SELECT COUNT(*) FROM pending_events " +
            "WHERE webAppId = :webAppId) - :keep, 0))"
    )
    /**
     * With 12 rows and keep 10, the 2 oldest go, and id breaks enqueuedAt ties. MAX(...,0) makes
     * keep ≥ count delete nothing.
     */
    suspend fun trim(webAppId: String, keep: Int)

    /** Drops an app's buffered rows whose kind starts with [capabilityPrefix]. */
    @Query("DELETE FROM pending_events WHERE webAppId = :webAppId AND kind LIKE :capabilityPrefix || '%'")
    suspend fun deleteForCapability(webAppId: String, capabilityPrefix: String)

    /** Drops the app's whole queue. */
    @Query("DELETE FROM pending_events WHERE webAppId = :webAppId")
    suspend fun deleteForApp(webAppId: String)
}
