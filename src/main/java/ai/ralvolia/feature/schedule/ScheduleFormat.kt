package ai.ralvolia.feature.schedule

import ai.ralvolia.network.models.ScheduleItem
import android.content.Context
import android.text.format.DateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Date and time formatting for a fixed locale and display zone.
 *
 * Patterns come from [DateFormat.getBestDateTimePattern] for each skeleton and are turned into a
 * [DateTimeFormatter]; if either step fails, the medium localized date format is used instead.
 *
 * Formatters are memoized per skeleton in a plain (unsynchronized) cache.
 */
class ScheduleFormat(
    val locale: Locale,
    val zone: ZoneId,
    val is24Hour: Boolean,
) {
    private val cache = HashMap<String, DateTimeFormatter>()

    private fun skeleton(skeleton: String): DateTimeFormatter = cache.getOrPut(skeleton) {
        // A missing or unparsable pattern falls back to the medium date, and that fallback is
        // cached too.
        val pattern = runCatching { DateFormat.getBestDateTimePattern(locale, skeleton) }.getOrNull()
        (pattern?.let { runCatching { DateTimeFormatter.ofPattern(it, locale) }.getOrNull() }
            ?: DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)).withLocale(locale)
    }

    fun month(date: LocalDate): String = skeleton("LLLLy").format(date)
    fun weekdayShort(date: LocalDate): String = skeleton("EEE").format(date)
    fun dayNumber(date: LocalDate): String = skeleton("d").format(date)
    fun header(date: LocalDate): String = skeleton("EEEEMMMd").format(date)
    fun long(date: LocalDate): String = skeleton("EEEEMMMMdy").format(date)

    /**
     * The hour style is fixed at construction; the locale orders the fields and picks the am/pm
     * marker.
     */
    fun time(dateTime: ZonedDateTime): String = skeleton(if (is24Hour) "Hm" else "hm").format(dateTime)

    /**
     * A device calendar event's time span in the display zone: all-day events show [allDay], events
     * within one day show a time range, and events crossing days show dates along with the times.
     */
    fun calendarTime(event: DeviceCalendarEvent, allDay: String): String =
        if (event.isAllDay) {
            allDay
        } else {
            val start = event.start.atZone(zone)
            val end = event.end.atZone(zone)
            // Dates are compared in the display zone, so 22:00 to midnight the next day counts as
            // crossing days.
            if (start.toLocalDate() == end.toLocalDate()) {
                "${time(start)}\u2013${time(end)}"
            } else {
                // Different days: prefix each end with its short date
                val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(locale)
                "${date.format(start)} ${time(start)}\u2013${date.format(end)} ${time(end)}"
            }
        }

    /**
     * A schedule entry's time: a date span for a multi-day item, a start–end range when both minutes
     * are set, the start alone when only it is set, and [noSetTime] otherwise. Times are rendered in
     * the item's own zone, with a zone suffix when it differs from the display zone.
     */
    fun scheduleTime(item: ScheduleItem, noSetTime: String): String {
        val startMinute = item.startMinute
        val endMinute = item.endMinute
        return when {
            item.isMultiDay -> span(item)
            // An end minute without a start minute falls through to noSetTime.
            startMinute != null && endMinute != null ->
                "${itemTime(startMinute, item)}\u2013${itemTime(endMinute, item)}"
            startMinute != null -> itemTime(startMinute, item)
            else -> noSetTime
        }
    }

    /** Multi-day span; the year appears only when the two ends fall in different years. */
    fun span(item: ScheduleItem): String {
        // An unparsable start shows the raw date string; an unparsable end shows only the start's
        // month and year.
        val start = runCatching { LocalDate.parse(item.date) }.getOrNull() ?: return item.date
        val end = runCatching { LocalDate.parse(item.lastDate) }.getOrElse { return month(start) }
        val pattern = if (start.year == end.year) "MMMd" else "yMMMd"
        val formatter = skeleton(pattern)

        // Each end's time is anchored on its own date; the end time is shown only with a start time.
        val startText = formatter.format(start) +
            (item.startMinute?.let { ", ${itemTime(it, item, atDate = start)}" } ?: "")
        val endText = formatter.format(end) +
            (item.endMinute?.takeIf { item.startMinute != null }?.let { ", ${itemTime(it, item, atDate = end)}" } ?: "")
        return "$startText \u2013 $endText"
    }

    /**
     * Minute of day [minute] rendered in the item's own zone (falling back to the system zone), with
     * a zone abbreviation appended when that zone differs from the display zone. [atDate] anchors the
     * time on a given date; otherwise the item's date is used, and without a parsable date the raw
     * `HH:mm` is returned.
     */
    private fun itemTime(minute: Int, item: ScheduleItem, atDate: LocalDate? = null): String {
        val itemZone = runCatching { ZoneId.of(item.timeZone) }.getOrDefault(ZoneId.systemDefault())
        val anchor = atDate ?: runCatching { LocalDate.parse(item.date) }.getOrNull()
            ?: return "%02d:%02d".format(Locale.US, minute / 60, minute % 60)
        // Adding minutes to midnight lets 1500 land at 01:00 the next day and counts real elapsed
        // time across a DST change.
        val instant = ZonedDateTime.of(anchor, LocalTime.MIDNIGHT, itemZone).plusMinutes(minute.toLong())
        // Zones are compared by id, so two ids with the same rules still get a suffix.
        val offset = if (itemZone.id == zone.id) {
            ""
        } else {
            " \u00b7 ${DateTimeFormatter.ofPattern("zzz", locale).format(instant)}"
        }
        return time(instant) + offset
    }

    companion object {
        /**
         * The 24-hour setting is read once; a later device change needs a new instance.
         */
        fun of(context: Context, locale: Locale, zone: ZoneId) =
            ScheduleFormat(locale, zone, DateFormat.is24HourFormat(context))
    }
}
