/*
 * Turns recording fields into list-screen presentation: a status label with tone and flags from
 * manual-processing, transcript and summary states, clock-style and short durations, and localized
 * times and day groupings from ISO-8601 offset timestamps. All the date helpers go through parse,
 * so a null or unparseable timestamp gives an empty string, a raw prefix or the Earlier group
 * instead of throwing. Callers pass the locale, zone and current instant. The zone helper turns a
 * stored identifier into a ZoneId, falling back to the system zone.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.ManualRecordingProcessingReason
import ai.ralvolia.appcore.ManualRecordingProcessingState
import ai.ralvolia.designsystem.StatusTone
import ai.ralvolia.feature.recordings.R
import android.content.Context
import android.text.format.DateFormat
import androidx.annotation.StringRes
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.roundToLong

object RecordingListDisplay {
    /**
     * The title is a string resource id, and the three flags let callers branch without comparing
     * titles; for example, the Complete and Transcribed results both set isComplete to true.
     */
    data class Status(
        @param:StringRes val title: Int,
        val tone: StatusTone,
        val isComplete: Boolean,
        val isProcessing: Boolean,
        val isManualRequired: Boolean,
    )

    /**
     * These are the list's section headers. dayGroup also uses Earlier as the fallback for
     * timestamps it cannot parse.
     */
    enum class DayGroup(@param:StringRes val title: Int) {
        Today(R.string.recordings_list_group_today),
        Yesterday(R.string.recordings_list_group_yesterday),
        Earlier(R.string.recordings_list_group_earlier),
    }

    /**
     * Any non-null manualProcessing decides the result, and the transcript and summary strings are
     * then ignored. With no manual state, the transcript string is matched first, and the summary
     * string is read only when the transcript is "completed". Example: transcript "completed",
     * summary null and hasSummary false give Transcribed with Accent tone and isComplete true.
     */
    fun status(
        transcript: String?,
        summary: String?,
        hasSummary: Boolean,
        manualProcessing: ManualRecordingProcessingState? = null,
    ): Status = when (manualProcessing) {
        is ManualRecordingProcessingState.Required -> when (manualProcessing.reason) {
            is ManualRecordingProcessingReason.LongRecording -> Status(
                title = R.string.recordings_list_status_manual_required,
                tone = StatusTone.Accent,
                isComplete = false,
                isProcessing = false,
                isManualRequired = true,
            )
            is ManualRecordingProcessingReason.Unknown -> Status(
                title = R.string.recordings_list_status_waiting,
                tone = StatusTone.Neutral,
                isComplete = false,
                isProcessing = false,
                isManualRequired = true,
            )
        }
        // Manual transcription in progress gets the same title, tone and flags as a server-side
        // "processing" transcript.
        ManualRecordingProcessingState.Processing -> Status(
            title = R.string.recordings_list_status_transcribing,
            tone = StatusTone.Warning,
            isComplete = false,
            isProcessing = true,
            isManualRequired = false,
        )
        // This has the same presentation as a transcript in the "failed" state.
        ManualRecordingProcessingState.Failed -> Status(
            title = R.string.recordings_list_status_transcription_failed,
            tone = StatusTone.Danger,
            isComplete = false,
            isProcessing = false,
            isManualRequired = false,
        )
        // The raw status strings are matched exactly and case-sensitively, so a null or unlisted
        // value such as "Completed" falls to the generic processing branch.
        null -> when (transcript) {
            "uploaded", "pending" -> Status(
                title = R.string.recordings_list_status_queued,
                tone = StatusTone.Neutral,
                isComplete = false,
                isProcessing = true,
                isManualRequired = false,
            )
            "processing" -> Status(
                title = R.string.recordings_list_status_transcribing,
                tone = StatusTone.Warning,
                isComplete = false,
                isProcessing = true,
                isManualRequired = false,
            )
            "failed" -> Status(
                title = R.string.recordings_list_status_transcription_failed,
                tone = StatusTone.Danger,
                isComplete = false,
                isProcessing = false,
                isManualRequired = false,
            )
            "completed" -> when (summary) {
                "completed" -> Status(R.string.recordings_list_status_complete, StatusTone.Success, true, false, false)
                "failed" -> Status(R.string.recordings_list_status_summary_failed, StatusTone.Danger, false, false, false)
                "dispatched", "pending", "generating", "processing" -> Status(R.string.recordings_list_status_summarizing, StatusTone.Warning, false, true, false)
                // Missing or unrecognised summary state: fall back to whether a summary exists.
                else -> Status(
                    title = if (hasSummary) R.string.recordings_list_status_complete else R.string.recordings_list_status_transcribed,
                    tone = if (hasSummary) StatusTone.Success else StatusTone.Accent,
                    isComplete = true,
                    isProcessing = false,
                    isManualRequired = false,
                )
            }
            else -> Status(
                title = R.string.recordings_list_status_processing,
                tone = StatusTone.Neutral,
                isComplete = false,
                isProcessing = true,
                isManualRequired = false,
            )
        }
    }

    /**
     * Formats as m:ss below one hour and h:mm:ss from one hour up, and the leading field is never
     * zero-padded. Example: 3725.4 rounds to 3725 seconds, giving 1:02:05, and 59.5 rounds to 60,
     * giving 1:00.
     */
    fun duration(seconds: Double?): String {
        // Null counts as zero, and negative values clamp to zero after rounding, so -3.0 gives
        // 0:00.
        val totalSeconds = (seconds ?: 0.0).roundToLong().coerceAtLeast(0L)
        return if (totalSeconds >= 3_600) {
            // Locale.ROOT keeps the digits and colon layout independent of the user's locale.
            String.format(Locale.ROOT, "%d:%02d:%02d", totalSeconds / 3_600, (totalSeconds % 3_600) / 60, totalSeconds % 60)
        } else {
            String.format(Locale.ROOT, "%d:%02d", totalSeconds / 60, totalSeconds % 60)
        }
    }

    /**
     * Truncates instead of rounding, so 119 seconds is 1 minute and anything under 60 seconds
     * shows 0 minutes. Example: 7500 seconds is 125 minutes, which gives 2 hours and 5 minutes for
     * the hours-and-minutes string.
     */
    fun shortDuration(context: Context, seconds: Double?): String {
        val totalMinutes = ((seconds ?: 0.0) / 60.0).toLong().coerceAtLeast(0L)
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return if (hours > 0) {
            context.getString(R.string.recordings_list_duration_short_hours_minutes, hours, minutes)
        } else {
            context.getString(R.string.recordings_list_duration_short_minutes, minutes)
        }
    }

    /**
     * Gives only the localized short time of day in the given zone, or an empty string for null or
     * unparseable input.
     */
    fun time(iso: String?, locale: Locale, zone: ZoneId): String = parse(iso)
        ?.let { DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(it.atZone(zone)) }
        ?: ""

    /**
     * On a parse failure this shows the first 16 characters of the raw string, which for an ISO
     * value is the date plus hours and minutes. Null gives an empty string.
     */
    fun shortDateTime(iso: String?, locale: Locale, zone: ZoneId): String = parse(iso)
        ?.let { DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(locale).format(it.atZone(zone)) }
        ?: iso?.take(16).orEmpty()

    /**
     * Today and Yesterday become localized words, and older dates use the locale's best
     * month-and-day pattern, with no year.
     */
    fun listDatePrefix(context: Context, iso: String?, locale: Locale, zone: ZoneId, now: Instant): String {
        // This early return is needed because dayGroup alone would report Earlier for an
        // unparseable timestamp, and this function would then try to format a missing date.
        val date = parse(iso)?.atZone(zone) ?: return ""
        return when (dayGroup(iso, zone, now)) {
            DayGroup.Today -> context.getString(R.string.recordings_list_today)
            DayGroup.Yesterday -> context.getString(R.string.recordings_list_yesterday)
            DayGroup.Earlier -> DateTimeFormatter
                .ofPattern(DateFormat.getBestDateTimePattern(locale, "MMMd"), locale)
                .format(date)
        }
    }

    /**
     * Compares calendar dates in the given zone, not 24-hour spans. A recording at 23:59 is
     * Yesterday when now is 00:01 the next day. A later time on the same local day still counts as
     * Today, while any later day falls to Earlier.
     */
    fun dayGroup(iso: String?, zone: ZoneId, now: Instant): DayGroup {
        val date = parse(iso)?.atZone(zone)?.toLocalDate() ?: return DayGroup.Earlier
        val today = ZonedDateTime.ofInstant(now, zone).toLocalDate()
        return when (date) {
            today -> DayGroup.Today
            today.minusDays(1) -> DayGroup.Yesterday
            else -> DayGroup.Earlier
        }
    }

    /**
     * ZoneId.of throws for a malformed or unknown id, so null, empty and invalid identifiers all
     * end at the device's default zone.
     */
    fun zone(identifier: String?): ZoneId = identifier
        ?.takeIf(String::isNotEmpty)
        ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
        ?: ZoneId.systemDefault()

    /**
     * Accepts only ISO-8601 date-times with an explicit offset or Z. A local date-time without an
     * offset fails to parse and yields null, as null input does.
     */
    fun parse(iso: String?): Instant? =
        iso?.let {
            try {
                OffsetDateTime.parse(it).toInstant()
            } catch (e: DateTimeParseException) {
                null
            }
        }
}
