/*
 * Describes one row of the feedback_outbox table, keyed jointly by owner and client report ID,
 * with defaults for queue state, retry count and next-attempt time.
 */
package ai.ralvolia.database

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "feedback_outbox", primaryKeys = ["ownerID", "clientReportID"])
data class FeedbackQueueItem(@ColumnInfo(name = "ownerID") val ownerId: String, @ColumnInfo(name = "clientReportID") val clientReportId: String, val payloadFilename: String, val state: String = "queued", val attempts: Int = 0, val nextAttemptAt: Double = 0.0, val createdAt: String, val errorCode: String? = null)
