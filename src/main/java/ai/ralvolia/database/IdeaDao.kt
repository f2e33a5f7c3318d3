/*
 * Queries the ideas table for one owner at a time: listing all or visible ideas newest first,
 * saving one, and deleting one, the clean plugin rows, or all of them.
 */
package ai.ralvolia.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface IdeaDao {
    @Query("SELECT * FROM ideas WHERE ownerID = :ownerId ORDER BY createdAt DESC")
    suspend fun all(ownerId: String): List<IdeaRecord>

    /**
     * Hides soft-deleted rows and rows still in the local state.
     */
    @Query("SELECT * FROM ideas WHERE ownerID = :ownerId AND deletedAt IS NULL AND state != 'local' ORDER BY createdAt DESC")
    suspend fun visible(ownerId: String): List<IdeaRecord>

    @Upsert
    suspend fun upsert(record: IdeaRecord)

    @Query("DELETE FROM ideas WHERE ownerID = :ownerId AND localID = :localId")
    suspend fun delete(ownerId: String, localId: String)

    /**
     * Leaves rows with local changes, soft deletions or non-plugin sources untouched.
     */
    @Query("DELETE FROM ideas WHERE ownerID = :ownerId AND sourceKind = 'plugin' AND state = 'synced' AND deletedAt IS NULL")
    suspend fun deleteClean(ownerId: String)

    @Query("DELETE FROM ideas WHERE ownerID = :ownerId")
    suspend fun deleteAll(ownerId: String)
}
