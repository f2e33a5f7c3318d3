/*
 * Turns recording list items and transcripts into a ManualRecordingProcessingState through one
 * private decision function, and starts manual processing through the API client. Both public
 * state overloads pass the same six fields to that function. The transcript overload falls back to
 * the transcript's status when transcriptState is null. start sends the startProcessing request,
 * copies the response into a ManualRecordingStartResult, and maps each caught ApiError subtype to
 * a ManualRecordingProcessingError kind. Exceptions outside those four subtypes pass through
 * unchanged.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.endpoints.RecordingApi
import ai.ralvolia.network.models.ManualRecordingStartResponse
import ai.ralvolia.network.models.RecordingListItem
import ai.ralvolia.network.models.RecordingStatus
import ai.ralvolia.network.models.TranscriptResponse

class LiveManualRecordingProcessingProvider(
    private val api: ApiClient,
) : ManualRecordingProcessingProviding {
    override fun state(recording: RecordingListItem): ManualRecordingProcessingState? =
        state(
            policy = recording.processingPolicy,
            required = recording.manualStartRequired,
            reason = recording.manualStartReason,
            taskId = recording.processingTaskId,
            transcriptState = recording.transcriptState,
            summaryState = recording.summaryState,
        )

    override fun state(transcript: TranscriptResponse): ManualRecordingProcessingState? =
        state(
            policy = transcript.processingPolicy,
            required = transcript.manualStartRequired,
            reason = transcript.manualStartReason,
            taskId = transcript.processingTaskId,
            transcriptState = transcript.transcriptState ?: transcript.status,
            summaryState = transcript.summaryState,
        )

    override suspend fun start(recordingId: String): ManualRecordingStartResult =
        try {
            val response = api.send(
                RecordingApi.startProcessing(recordingId),
                ManualRecordingStartResponse.serializer(),
            )
            ManualRecordingStartResult(
                transcriptState = response.transcriptState,
                summaryState = response.summaryState,
                manualStartRequired = response.manualStartRequired,
                manualStartReason = response.manualStartReason,
                processingPolicy = response.processingPolicy,
                processingTaskId = response.processingTaskId,
            )
        } catch (error: ApiError.TimedOut) {
            throw ManualRecordingProcessingError(
                ManualRecordingProcessingError.Kind.TIMED_OUT,
            )
        } catch (error: ApiError.Server) {
            // For a server error, either HTTP 402 or the quota error code counts as a quota
            // failure. Any other status or code means REJECTED.
            if (
                error.status == 402 ||
                error.code == "transcription_quota_exceeded"
            ) {
                throw ManualRecordingProcessingError(
                    ManualRecordingProcessingError.Kind.QUOTA_EXCEEDED,
                )
            } else {
                throw ManualRecordingProcessingError(
                    ManualRecordingProcessingError.Kind.REJECTED,
                )
            }
        } catch (error: ApiError.Http) {
            // For this error type only the status is checked: 402 means a quota failure, and
            // anything else means REJECTED.
            if (error.status == 402) {
                throw ManualRecordingProcessingError(
                    ManualRecordingProcessingError.Kind.QUOTA_EXCEEDED,
                )
            } else {
                throw ManualRecordingProcessingError(
                    ManualRecordingProcessingError.Kind.REJECTED,
                )
            }
        } catch (error: ApiError.Transport) {
            // A transport-level failure is reported to callers as OFFLINE.
            throw ManualRecordingProcessingError(
                ManualRecordingProcessingError.Kind.OFFLINE,
            )
        }

    private fun state(
        policy: String?,
        required: Boolean?,
        reason: String?,
        taskId: String?,
        transcriptState: String?,
        summaryState: String?,
    ): ManualRecordingProcessingState? = when {
        // Any policy other than "manual_long_recording", including null, gives null no matter what
        // the other fields hold.
        policy != "manual_long_recording" -> null
        // Required is checked before the transcript state, so required=true with transcriptState
        // "failed" still gives Required. A reason other than "duration_threshold", including null,
        // becomes Unknown carrying the raw code.
        required == true -> ManualRecordingProcessingState.Required(
            when (reason) {
                "duration_threshold" ->
                    ManualRecordingProcessingReason.LongRecording

                else -> ManualRecordingProcessingReason.Unknown(reason)
            },
        )

        transcriptState == "failed" -> ManualRecordingProcessingState.Failed
        RecordingStatus.transcriptActive(transcriptState) ->
            ManualRecordingProcessingState.Processing

        // This branch decides the result once the transcript is "completed": Processing while
        // RecordingStatus.summaryActive(summaryState) is true, otherwise null. The taskId check
        // below is never reached here, so "completed" with taskId "t1" and an inactive summary
        // gives null.
        transcriptState == "completed" ->
            if (RecordingStatus.summaryActive(summaryState)) {
                ManualRecordingProcessingState.Processing
            } else {
                null
            }

        // A task id is used only when transcriptState matched none of the branches above. For
        // example, a null state with taskId "t1" gives Processing, and an empty taskId gives null.
        !taskId.isNullOrEmpty() -> ManualRecordingProcessingState.Processing
        else -> null
    }
}
