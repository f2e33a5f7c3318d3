package ai.ralvolia.feature.schedule

import ai.ralvolia.network.models.ScheduleItem
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** What the detail screen edits: a snapshot of an item's editable fields. */
data class ScheduleDraft(
    val title: String,
    val notes: String,
    val date: LocalDate,
    /** Null: one day. */
    val endDate: LocalDate? = null,
    /** Minutes from midnight. */
    val startMinute: Int? = null,
    val endMinute: Int? = null,
    /** False for items from Google, whose end date is not edited here. */
    val allowsEndDate: Boolean = true,
) {
    /** More than one day — the end date is after the date. */
    val spansDays: Boolean get() = endDate != null && endDate > date

    /** What would be wrong with these dates and times, or null if nothing. */
    val problem: ScheduleDraftProblem?
        get() = when {
            // Checks run in order, and only the first failing one is reported.
            endDate != null && endDate < date -> ScheduleDraftProblem.EndDateBeforeDate
            endMinute != null && startMinute == null -> ScheduleDraftProblem.EndTimeWithoutStart
            // Only within one day: a span may end earlier on the clock than it starts, such as
            // 22:00 to 02:00.
            startMinute != null && endMinute != null && !spansDays && endMinute <= startMinute ->
                ScheduleDraftProblem.EndTimeNotAfterStart
            else -> null
        }

    val canSave: Boolean get() = title.isNotBlank() && problem == null

    /** Written back onto the item, not into a fresh one, so its other fields are kept. */
    fun applyTo(item: ScheduleItem): ScheduleItem {
        val nextEndDate = if (allowsEndDate) {
            // An end after the start is a span. Otherwise the start date is sent when the item
            // had an end date, and nothing when it had none.
            endDate?.takeIf { it > date }?.toString()
                ?: date.toString().takeIf { item.endDate != null }
        } else {
            // Not editable here: move the item's existing span along with its start, or pass
            // the end date through unchanged.
            val parsedStart = runCatching { LocalDate.parse(item.date) }.getOrNull()
            // An unparsable stored end date falls through and is passed on unchanged.
            val parsedEnd = item.endDate
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            when {
                // Shift the end by as many days as the start moved, keeping the span's length: a
                // start moved 3 days later moves the end 3 days later too.
                parsedStart != null && parsedEnd != null ->
                    parsedEnd.plusDays(ChronoUnit.DAYS.between(parsedStart, date)).toString()
                else -> item.endDate
            }
        }
        // Only the title is trimmed; notes are saved as typed.
        return item.copy(
            title = title.trim(),
            content = notes,
            date = date.toString(),
            startMinute = startMinute,
            endMinute = endMinute,
            endDate = nextEndDate,
        )
    }

    companion object {
        /** The draft for [item], or null when its date cannot be parsed. */
        fun of(item: ScheduleItem): ScheduleDraft? {
            // Without a parsable date there is nothing to edit, so no draft is made.
            val day = runCatching { LocalDate.parse(item.date) }.getOrNull() ?: return null
            return ScheduleDraft(
                title = item.title,
                notes = item.content,
                date = day,
                // An unparsable end date, or one not after the day, is not shown as a span.
                endDate = item.endDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                    ?.takeIf { it > day },
                startMinute = item.startMinute,
                endMinute = item.endMinute,
                allowsEndDate = !item.isFromGoogle,
            )
        }
    }
}
