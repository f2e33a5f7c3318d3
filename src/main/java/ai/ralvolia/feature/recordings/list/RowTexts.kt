/*
 * Turns one recording list item, with its optional organization, group name, device upload and
 * display status, into the text and colored stages that one list row shows. build computes each
 * field once. The title falls back to a localized untitled string, and dates and durations come
 * from RecordingListDisplay. Two summaries are joined from these parts. The modern one shows the
 * upload stage while an upload exists and the recording stage otherwise, and the legacy one always
 * ends with the status title.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.feature.recordings.R
import ai.ralvolia.network.models.DeviceUploadItem
import ai.ralvolia.network.models.RecordingListItem
import ai.ralvolia.network.models.RecordingOrganization
import android.content.Context
import android.text.format.Formatter
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.min

/** Display strings and stages for one recording row. */
data class RowTexts(
    val title: String,
    val datePrefix: String,
    val time: String,
    val shortDuration: String,
    val source: String?,
    val tags: String,
    val uploadSize: String?,
    val uploadStage: Stage?,
    val modernStage: Stage,
    val modernSummary: String,
    val legacySummary: String,
) {
    companion object {
        /**
         * This order sets the order in which tags appear in the row, and organization tags outside
         * this list are dropped.
         */
        private val ROW_TAGS: List<String> = listOf("To-Do", "Schedule", "Spark")

        fun build(
            context: Context,
            item: RecordingListItem,
            organization: RecordingOrganization?,
            groupName: String?,
            upload: DeviceUploadItem?,
            status: RecordingListDisplay.Status,
            locale: Locale,
            zone: ZoneId,
            now: Instant,
        ): RowTexts {
            // A null title and an empty title both fall back to the untitled string.
            val title = item.title?.takeIf { it.isNotEmpty() }
                ?: context.getString(R.string.recordings_list_untitled)
            val datePrefix = RecordingListDisplay.listDatePrefix(
                context = context,
                iso = item.createdAt,
                locale = locale,
                zone = zone,
                now = now,
            )
            val time = RecordingListDisplay.time(item.createdAt, locale, zone)
            val duration = RecordingListDisplay.shortDuration(context, item.durationSeconds)
            // A null organization or a null tag set gives no tags, so the result is an empty
            // string; for example, tags {Spark, To-Do} give "To-Do · Spark".
            val tags = ROW_TAGS
                .filter { organization?.systemTags?.contains(it) == true }
                .joinToString(" · ")
            // The first non-null of name, label and type is taken, so an empty name gives null
            // without trying label or type.
            val source = item.source?.let { it.name ?: it.label ?: it.type }?.takeIf { it.isNotEmpty() }
            val uploadStage = upload?.let { uploadStage(context, it) }
            val modernStage = modernStage(context, item, status)
            val statusTitle = context.getString(status.title)
            val modernSummary = if (upload != null) {
                // uploadStage is non-null whenever upload is, which keeps the !! from throwing.
                // This summary leaves out duration, group and tags.
                listOf(datePrefix, title, time, uploadStage!!.title)
                    .filter(String::isNotEmpty)
                    .joinToString(", ")
            } else {
                // listOfNotNull drops a null group and the filter drops empty parts, but the stage
                // title always follows a fixed comma; for example, "Today", "Call", "9:05", "3m"
                // with no group or tags gives "Today, Call, 9:05, 3m, Generating".
                listOfNotNull(datePrefix, title, time, duration, groupName, tags)
                    .filter(String::isNotEmpty)
                    .joinToString(", ") + ", " + modernStage.title
            }
            // Uses the same parts as the modern summary without an upload, but ends with the
            // status title instead of the derived stage, even when an upload exists.
            val legacySummary = listOfNotNull(datePrefix, title, time, duration, groupName, tags)
                .filter(String::isNotEmpty)
                .joinToString(", ") + ", " + statusTitle
            return RowTexts(
                title = title,
                datePrefix = datePrefix,
                time = time,
                shortDuration = duration,
                source = source,
                tags = tags,
                uploadSize = upload?.let { uploadSize(context, it) },
                uploadStage = uploadStage,
                modernStage = modernStage,
                modernSummary = modernSummary,
                legacySummary = legacySummary,
            )
        }

        /**
         * Each upload state maps to a localized label and a color, and only the uploading and
         * paused labels include the percent text.
         */
        private fun uploadStage(context: Context, upload: DeviceUploadItem): Stage {
            val percent = "${upload.percent}%"
            return when (upload.state) {
                DeviceUploadItem.State.UPLOADING -> Stage(
                    context.getString(R.string.recordings_list_device_upload_uploading, percent),
                    StageColor.Accent,
                )
                DeviceUploadItem.State.PAUSED -> Stage(
                    context.getString(R.string.recordings_list_device_upload_paused, percent),
                    StageColor.Muted,
                )
                DeviceUploadItem.State.FAILED -> Stage(
                    context.getString(
                        if (upload.errorCode == "server_error") {
                            R.string.recordings_list_device_upload_failed_retry
                        } else {
                            R.string.recordings_list_device_upload_failed
                        },
                    ),
                    StageColor.Danger,
                )
            }
        }

        /**
         * Returns null when the total is missing, zero or negative, and counts missing received
         * bytes as zero.
         */
        private fun uploadSize(context: Context, upload: DeviceUploadItem): String? {
            val total = upload.totalBytes?.takeIf { it > 0L } ?: return null
            val received = upload.receivedBytes ?: 0L
            // Received bytes are clamped to the total, so 150 bytes received of 100 shows as the
            // 100-byte size twice.
            return Formatter.formatShortFileSize(context, min(received, total)) +
                " / " + Formatter.formatShortFileSize(context, total)
        }

        private fun modernStage(
            context: Context,
            item: RecordingListItem,
            status: RecordingListDisplay.Status,
        ): Stage {
            fun stage(resId: Int, color: StageColor): Stage = Stage(context.getString(resId), color)

            // The checks run in priority order and the first match wins, so an upload failure
            // hides a manual-required status. Only the generated stage is muted.
            return when {
                item.uploadStatus == "failed" ->
                    stage(R.string.recordings_list_stage_upload_failed, StageColor.Accent)
                item.uploadStatus == "pending" || item.uploadStatus == "uploading" ->
                    stage(R.string.recordings_list_stage_uploading, StageColor.Accent)
                status.isManualRequired ->
                    stage(R.string.recordings_list_stage_needs_attention, StageColor.Accent)
                // Either failed state counts, so a failed summary shows generation failed even
                // when the transcript finished.
                item.transcriptState == "failed" || item.summaryState == "failed" ->
                    stage(R.string.recordings_list_stage_generation_failed, StageColor.Accent)
                status.isComplete ->
                    stage(R.string.recordings_list_stage_generated, StageColor.Muted)
                else ->
                    stage(R.string.recordings_list_stage_generating, StageColor.Accent)
            }
        }
    }
}
