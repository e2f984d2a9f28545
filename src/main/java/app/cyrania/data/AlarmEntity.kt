package app.cyrania.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A scheduled alarm of a web app. `url` is nullable.
 */
@Entity(tableName = "alarms")
data class AlarmEntity(
    @PrimaryKey val id: String,
    val webAppId: String,
    val triggerAt: Long,
    val title: String,
    val body: String,
    val url: String?,
)
