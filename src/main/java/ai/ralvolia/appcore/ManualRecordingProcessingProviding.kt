/*
 * Gets the manual-processing state from a list item or a transcript, where null means no state
 * applies, and starts processing as a suspend call.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.models.RecordingListItem
import ai.ralvolia.network.models.TranscriptResponse

interface ManualRecordingProcessingProviding {
    fun state(recording: RecordingListItem): ManualRecordingProcessingState?

    fun state(transcript: TranscriptResponse): ManualRecordingProcessingState?

    suspend fun start(recordingId: String): ManualRecordingStartResult
}
