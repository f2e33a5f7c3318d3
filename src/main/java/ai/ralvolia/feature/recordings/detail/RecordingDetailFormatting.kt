/*
 * Turns recording data into display text for the detail screen: a rounded duration label, and a
 * status made of a string resource paired with a tone. detailStatus checks the manual-submission
 * state first, then the manual-processing state, and only falls back to displayStatus, which reads
 * the raw transcript and summary state strings, when neither applies.
 */
package ai.ralvolia.feature.recordings.detail

import ai.ralvolia.appcore.ManualRecordingProcessingState
import ai.ralvolia.appcore.RecordingDetailModel
import ai.ralvolia.designsystem.StatusTone
import ai.ralvolia.feature.recordings.R
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlin.math.abs

@Composable
fun shortDuration(
    seconds: Double?,
): String {
    // Non-finite durations count as zero.
    val finiteSeconds = (seconds ?: 0.0).takeIf { abs(it) <= Double.MAX_VALUE } ?: 0.0
    // Whole minutes, with leftover seconds dropped and negative input clamped to zero; for example
    // 3725 seconds gives 62 minutes, so hours is 1 and remainderMinutes is 2.
    val minutes = kotlin.math.max(0L, finiteSeconds.toLong() / 60L)
    val hours = (minutes / 60).toInt()
    val remainderMinutes = (minutes % 60).toInt()
    // Below one hour only the minutes format is used, so 59 minutes shows as minutes alone.
    return if (hours > 0) {
        stringResource(
            R.string.recordings_detail_duration_short_hours_minutes,
            hours,
            remainderMinutes,
        )
    } else {
        stringResource(R.string.recordings_detail_duration_short_minutes, remainderMinutes)
    }
}

fun detailStatus(
    transcriptState: String?,
    summaryState: String?,
    hasSummary: Boolean,
    manualProcessing: ManualRecordingProcessingState?,
    submission: RecordingDetailModel.ManualSubmissionState,
): DetailStatus {
    // Submission checks run before manualProcessing, so an in-flight or failed submission
    // overrides whatever processing state the recording reports.
    if (submission == RecordingDetailModel.ManualSubmissionState.Submitting) {
        return DetailStatus(R.string.recordings_detail_long_status_submitting, StatusTone.Warning)
    }
    if (submission == RecordingDetailModel.ManualSubmissionState.Reconciling) {
        return DetailStatus(R.string.recordings_detail_long_status_reconciling, StatusTone.Warning)
    }
    if (submission is RecordingDetailModel.ManualSubmissionState.Failed) {
        return DetailStatus(R.string.recordings_detail_long_status_not_started, StatusTone.Danger)
    }
    // A null manualProcessing means no manual step applies, so the normal transcript and summary
    // pipeline decides the status.
    return when (manualProcessing) {
        is ManualRecordingProcessingState.Required ->
            DetailStatus(R.string.recordings_detail_long_status_waiting, StatusTone.Success)
        ManualRecordingProcessingState.Processing ->
            DetailStatus(R.string.recordings_detail_long_status_queued, StatusTone.Warning)
        ManualRecordingProcessingState.Failed ->
            DetailStatus(R.string.recordings_detail_long_status_not_started, StatusTone.Danger)
        null -> displayStatus(transcriptState, summaryState, hasSummary)
    }
}

/**
 * An unrecognised summaryState on a completed transcript falls back to hasSummary; for example
 * "completed" with a null summaryState and hasSummary true still shows as complete.
 */
fun displayStatus(
    transcriptState: String?,
    summaryState: String?,
    hasSummary: Boolean,
): DetailStatus =
    when (transcriptState) {
        "completed" ->
            when (summaryState) {
                "completed" -> DetailStatus(R.string.recordings_detail_status_complete, StatusTone.Success)
                "dispatched", "pending", "processing", "generating" ->
                    DetailStatus(R.string.recordings_detail_status_summarizing, StatusTone.Warning)
                "failed" -> DetailStatus(R.string.recordings_detail_status_summary_failed, StatusTone.Danger)
                else ->
                    if (hasSummary) DetailStatus(R.string.recordings_detail_status_complete, StatusTone.Success)
                    else DetailStatus(R.string.recordings_detail_status_transcribed, StatusTone.Accent)
            }
        "processing" -> DetailStatus(R.string.recordings_detail_status_transcribing, StatusTone.Warning)
        "uploaded", "pending" -> DetailStatus(R.string.recordings_detail_status_queued, StatusTone.Neutral)
        "failed" -> DetailStatus(R.string.recordings_detail_status_transcription_failed, StatusTone.Danger)
        else -> DetailStatus(R.string.recordings_detail_status_processing, StatusTone.Neutral)
    }
