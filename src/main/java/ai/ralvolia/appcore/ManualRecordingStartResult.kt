/*
 * Carries the transcript state of a manual recording start, plus optional summary, reason, policy
 * and task fields.
 */
package ai.ralvolia.appcore

data class ManualRecordingStartResult(
    val transcriptState: String,
    val summaryState: String? = null,
    val manualStartRequired: Boolean? = null,
    val manualStartReason: String? = null,
    val processingPolicy: String? = null,
    val processingTaskId: String? = null,
)
