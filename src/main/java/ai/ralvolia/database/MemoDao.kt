package ai.ralvolia.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface MemoDao {
    /**
     * REPLACE deletes any row with the same primary key and inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(records: List<MemoRecord>)

    /** Inserts or replaces a single [record]. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: MemoRecord)

    /** Inserts or replaces [records] in one statement. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(records: List<MemoRecord>)

    /**
     * Only this owner's rows are removed; other owners' cached memos stay.
     */
    @Query("DELETE FROM memos WHERE ownerId = :ownerId")
    suspend fun deleteAll(ownerId: String)

    /** Deletes a single memo by its [local id][MemoRecord.id]. */
    @Query("DELETE FROM memos WHERE id = :localId AND ownerId = :ownerId")
    suspend fun delete(
        ownerId: String,
        localId: String,
    )

    /**
     * Newest first by recordedAt.
     */
    @Query("SELECT * FROM memos WHERE ownerId = :ownerId ORDER BY recordedAt DESC")
    suspend fun all(ownerId: String): List<MemoRecord>

    /** The un-hidden subset of the owner's memos. */
    @Query("SELECT * FROM memos WHERE ownerId = :ownerId AND isHiddenFromMain = 0 ORDER BY recordedAt DESC")
    suspend fun visible(ownerId: String): List<MemoRecord>

    /**
     * Deletes the owner's cloud-backed memos that the subquery's live or queued
     * items do not reference.
     */
    @Query(
        """
        DELETE FROM memos WHERE ownerId = :ownerId AND cloudMemoId IS NOT NULL AND cloudMemoId NOT IN (
            SELECT cloudMemoId FROM memos WHERE ownerId = :ownerId AND cloudMemoId IS NOT NULL
            UNION SELECT memoId AS cloudMemoId FROM recording_outbox WHERE ownerId = :ownerId
            UNION SELECT memoId AS cloudMemoId FROM retry_payloads WHERE ownerId = :ownerId AND memoId IS NOT NULL
        )
        """,
    )
    suspend fun deleteClean(ownerId: String)

    /**
     * Atomically replaces the whole memo cache with [records]: the delete and the
     * insert share one transaction, so any failure rolls back to the prior cache
     * instead of a mixed or truncated state.
     */
    @Transaction
    suspend fun replaceAll(
        records: List<MemoRecord>,
        ownerId: String,
    ) {
        // The delete runs before the insert, so records absent from the list do not survive the
        // replace.
        deleteAll(ownerId)
        // Each record is stamped with ownerId, so every inserted row belongs to the owner just
        // cleared, whatever owner it carried before.
        insertAll(records.map { it.copy(ownerId = ownerId) })
    }
}
