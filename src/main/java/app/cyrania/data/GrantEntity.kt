package app.cyrania.data

import androidx.room.Entity

/** One row per (web app, capability). */
@Entity(tableName = "grants", primaryKeys = ["webAppId", "capability"])
data class GrantEntity(
    val webAppId: String,
    val capability: String,
    val level: String,
)
