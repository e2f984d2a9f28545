package app.cyrania.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One buffered stream event for a web app, kept until it can be
 * delivered to that app.
 */
@Entity(tableName = "pending_events")
data class PendingEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val webAppId: String,
    @ColumnInfo(name = "kind") val event: String,
    val payloadJson: String,
    @ColumnInfo(name = "enqueuedAt") val timestamp: Long
)
