package ai.ralvolia.database

import java.util.UUID

/** Entry in the recordings outbox. */
data class RecordingOutboxItem(
    val ownerId: String,
    val localId: String = UUID.randomUUID().toString(),
    val serverRecordingId: String? = null,
    val filePath: String,
    val category: String = "voice_note",
    val durationSeconds: Double? = null,
    val recordedAt: String? = null,
    val title: String? = null,
    val contentType: String? = "audio/mp4",
    val fileSize: Long? = null,
    val fileKey: String? = null,
    val state: String = RecordingUploadState.RECORDED.rawValue,
    val attemptCount: Int = 0,
    val lastError: String? = null,
    val nextAttemptAt: String? = null,
    val createdAt: String,
    val updatedAt: String,
)
