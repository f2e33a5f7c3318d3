/*
 * Implements ManualRecordingProcessingProviding with no processing support: start always throws a
 * CONTRACT_UNAVAILABLE error, and both state lookups return null for any recording or transcript.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.models.RecordingListItem
import ai.ralvolia.network.models.TranscriptResponse

class UnavailableManualRecordingProcessingProvider : ManualRecordingProcessingProviding {
    /**
     * Callers must catch this error, since no start result is ever returned.
     */
    override suspend fun start(recordingId: String): ManualRecordingStartResult =
        throw ManualRecordingProcessingError(ManualRecordingProcessingError.Kind.CONTRACT_UNAVAILABLE)

    override fun state(recording: RecordingListItem): ManualRecordingProcessingState? = null

    override fun state(transcript: TranscriptResponse): ManualRecordingProcessingState? = null
}
