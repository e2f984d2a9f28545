/*
 * Room access to the grants table, keyed by (webAppId, capability): reads by app or by capability,
 * a REPLACE upsert that sets a level, and row deletes.
 */
package app.cyrania.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GrantDao {
    @Query("SELECT * FROM grants WHERE webAppId = :webAppId")
    fun observeForApp(webAppId: String): Flow<List<GrantEntity>>

    @Query("SELECT * FROM grants")
    fun observeAll(): Flow<List<GrantEntity>>

    @Query("SELECT * FROM grants WHERE webAppId = :webAppId AND capability = :capability LIMIT 1")
    suspend fun get(webAppId: String, capability: String): GrantEntity?

    @Query("SELECT * FROM grants WHERE webAppId = :webAppId")
    suspend fun forApp(webAppId: String): List<GrantEntity>

    /**
     * Returns every row for the capability, DENIED rows included.
     */
    @Query("SELECT * FROM grants WHERE capability = :capability")
    suspend fun holdersOf(capability: String): List<GrantEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(grant: GrantEntity)

    /**
     * Removes the row rather than writing a DENIED level, so the pair is left with no recorded
     * level.
     */
    @Query("DELETE FROM grants WHERE webAppId = :webAppId AND capability = :capability")
    suspend fun deny(webAppId: String, capability: String)

    @Query("DELETE FROM grants WHERE webAppId = :webAppId")
    suspend fun deleteForApp(webAppId: String)
}
