/*
 * Declares the feedback outbox queries: saving a row by its owner and report key, listing rows for
 * one owner or in the deleting state, collecting payload filenames, and deleting rows.
 */
package ai.ralvolia.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface FeedbackQueueStore {
    @Upsert
    suspend fun save(item: FeedbackQueueItem)

    @Query("SELECT * FROM feedback_outbox WHERE ownerID = :ownerId ORDER BY createdAt")
    suspend fun all(ownerId: String): List<FeedbackQueueItem>

    @Query("SELECT * FROM feedback_outbox WHERE state = 'deleting'")
    suspend fun pendingDeletion(): List<FeedbackQueueItem>

    @Query("SELECT payloadFilename FROM feedback_outbox")
    suspend fun allFilenameList(): List<String>

    /**
     * Merges the filenames from every owner's rows into one set, dropping duplicates.
     */
    suspend fun allFilenames(): Set<String> = allFilenameList().toSet()

    @Query("DELETE FROM feedback_outbox WHERE ownerID = :ownerId AND clientReportID = :clientReportId")
    suspend fun delete(ownerId: String, clientReportId: String)

    @Query("DELETE FROM feedback_outbox WHERE ownerID = :ownerId")
    suspend fun deleteAll(ownerId: String)
}
