/*
 * Holds one transcript record decoded with kotlinx.serialization. Only id lacks a default, so
 * decoding fails without it, while any other absent key decodes as null.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * The compiler-generated serializer handles every property except summaryMeta, which is read and
 * written through SummaryMeta.Serializer rather than a generated one.
 */
@Serializable
data class TranscriptResponse(
    val ok: Boolean? = null,
    val id: String,
    val title: String? = null,
    val source: RecordingSource? = null,
    val status: String? = null,
    val transcriptState: String? = null,
    val text: String? = null,
    val transcriptMeta: String? = null,
    val speakerMapping: Map<String, String>? = null,
    val speakerCount: Int? = null,
    val sttDurationMs: Long? = null,
    val queueWaitMs: Long? = null,
    val durationSeconds: Double? = null,
    val size: Long? = null,
    val createdAt: String? = null,
    val completedAt: String? = null,
    val errorMessage: String? = null,
    val summaryText: String? = null,
    val summaryState: String? = null,
    val manualStartRequired: Boolean? = null,
    val manualStartReason: String? = null,
    val processingPolicy: String? = null,
    val processingTaskId: String? = null,
    @Serializable(with = SummaryMeta.Serializer::class)
    val summaryMeta: SummaryMeta? = null,
    val summaryAt: String? = null,
    val trackedActionItems: Map<String, String>? = null
)
