/*
 * Rows land through UsageLogDao.insert and are read newest-first; the index leads with webAppId,
 * so it serves lookups filtered by app, then ordered by time.
 */
package app.cyrania.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Append-only log of bridge calls per web app.
 */
@Entity(
    tableName = "usage_log",
    indices = [Index(value = ["webAppId", "timestamp"])],
)
/**
 * Only webAppId, method and metadata may be null; id defaults to 0 so Room generates it.
 */
data class UsageLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val webAppId: String?,
    val source: String,
    val capability: String,
    val method: String?,
    val outcome: String,
    val metadata: String?,
)
