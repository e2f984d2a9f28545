package app.cyrania.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per installed web app.
 */
@Entity(tableName = "web_apps")
data class WebAppEntity(
    @PrimaryKey val id: String,
    val name: String,
    val startUrl: String,
    val origin: String,
    val manifestUrl: String,
    val requiredCapabilitiesJson: String,
    val filesAllAccess: Boolean = false,
    val filesTreeUri: String? = null,
    val confirmBiometric: Boolean = false,
    val workspaceSlug: String? = null,
    val pinned: Boolean = false,
    val lastOpenedAt: Long? = null,
)
