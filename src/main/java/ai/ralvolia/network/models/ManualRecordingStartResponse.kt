/*
 * Holds the decoded reply to a request that starts a manual recording, with most fields optional.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Decoding fails if recordingId or transcriptState is absent; any other missing field becomes
 * null.
 */
@Serializable
data class ManualRecordingStartResponse(
    val ok: Boolean? = null,
    val recordingId: String,
    val processingTaskId: String? = null,
    val alreadyStarted: Boolean? = null,
    val manualStartRequired: Boolean? = null,
    val manualStartReason: String? = null,
    val processingPolicy: String? = null,
    val transcriptState: String,
    val summaryState: String? = null,
)
