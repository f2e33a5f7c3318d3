/*
 * Holds one recording entry decoded with kotlinx.serialization; every field except id is nullable
 * and defaults to null, so input missing those keys still decodes.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id because it has no default; durationSeconds is a Double, while the Ms
 * fields are Long.
 */
@Serializable
data class RecordingListItem(
    val id: String,
    val title: String? = null,
    val category: String? = null,
    val source: RecordingSource? = null,
    val uploadStatus: String? = null,
    val transcriptState: String? = null,
    val hasTranscript: Boolean? = null,
    val summaryState: String? = null,
    val hasSummary: Boolean? = null,
    val manualStartRequired: Boolean? = null,
    val manualStartReason: String? = null,
    val processingPolicy: String? = null,
    val processingTaskId: String? = null,
    val durationSeconds: Double? = null,
    val size: Long? = null,
    val speakerCount: Int? = null,
    val speakerMapping: Map<String, String>? = null,
    val sttDurationMs: Long? = null,
    val queueWaitMs: Long? = null,
    val createdAt: String? = null,
    val completedAt: String? = null,
    val errorMessage: String? = null,
)
