/*
 * Models a confirm reply as a kotlinx-serialization data class, where id is required and every
 * other field defaults to null when absent.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Decoding throws when id is missing, because it is the only property without a default value.
 */
@Serializable
data class ConfirmResponse(
    val ok: Boolean? = null,
    val id: String,
    val recordingId: String? = null,
    val title: String? = null,
    val uploadStatus: String? = null,
    val transcriptState: String? = null,
    val summaryState: String? = null,
    val manualStartRequired: Boolean? = null,
    val manualStartReason: String? = null,
    val processingPolicy: String? = null,
    val processingTaskId: String? = null,
    val category: String? = null,
    val duration: String? = null,
    val createdAt: String? = null,
    val frames: Int? = null
)
