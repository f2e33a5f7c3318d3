/*
 * Reason a manual start is required: LongRecording, or Unknown holding the raw code.
 */
package ai.ralvolia.appcore

sealed interface ManualRecordingProcessingReason {
    data object LongRecording : ManualRecordingProcessingReason

    data class Unknown(
        val code: String?,
    ) : ManualRecordingProcessingReason
}
