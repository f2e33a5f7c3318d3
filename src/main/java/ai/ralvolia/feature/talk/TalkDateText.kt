/*
 * Converts talk dates between ISO text and LocalDate, formats minutes of the day as "HH:mm", and
 * reads such text back into minutes, so callers can move and edit date and time fields.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.TalkDrafts
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Locale

internal object TalkDateText {
    fun parse(text: String): LocalDate? = try {
        // The text must pass TalkDrafts.isDate and then parse as ISO yyyy-MM-dd; failing either
        // gives null instead of an exception.
        if (TalkDrafts.isDate(text)) LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE) else null
    } catch (ignored: DateTimeParseException) {
        null
    }

    fun format(date: LocalDate): String = date.format(DateTimeFormatter.ISO_LOCAL_DATE)

    /**
     * Keeps the span between start and end: moving the start 4 days later moves the end 4 days
     * later, and any unparsable date leaves endDate unchanged.
     */
    fun movedEnd(oldDate: String, endDate: String?, newDate: String): String? {
        if (endDate == null) return null
        val old = parse(oldDate) ?: return endDate
        val end = parse(endDate) ?: return endDate
        val moved = parse(newDate) ?: return endDate
        return format(end.plusDays(ChronoUnit.DAYS.between(old, moved)))
    }

    fun time(hour: Int, minute: Int): String = String.format(Locale.ROOT, "%02d:%02d", hour, minute)

    /**
     * Splits total minutes into hours and minutes, so 90 gives "01:30"; null gives an empty
     * string.
     */
    fun time(startMinute: Int?): String = startMinute?.let { time(it / 60, it % 60) } ?: ""

    // Parses "HH:mm" into minutes of the day; the flag tells whether the text is acceptable.
    fun editStart(text: String): Pair<Boolean, Int?> = when {
        text.isEmpty() -> true to null
        else -> {
            val parts = text.split(":")
            val start = if (parts.size == 2) {
                parts[0].toIntOrNull()?.let { h -> parts[1].toIntOrNull()?.let { m -> h * 60 + m } }
            } else {
                null
            }
            // Out-of-day values keep their number but are flagged, so "25:00" gives false with
            // 1500; malformed text gives false with null.
            if (start == null) false to null else (start < 24 * 60) to start
        }
    }
}
