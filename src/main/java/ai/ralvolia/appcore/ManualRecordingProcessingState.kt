/*
 * Manual-processing states: Required with a reason, Processing, or Failed. Providers return null
 * otherwise.
 */
package ai.ralvolia.appcore

sealed interface ManualRecordingProcessingState {
    data class Required(
        val reason: ManualRecordingProcessingReason,
    ) : ManualRecordingProcessingState

    data object Processing : ManualRecordingProcessingState

    data object Failed : ManualRecordingProcessingState
}
