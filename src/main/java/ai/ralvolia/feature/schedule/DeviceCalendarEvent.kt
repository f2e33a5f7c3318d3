/*
 * Holds one device calendar event and tests, for a given day and zone, whether the event overlaps
 * that day and at which minute it starts there.
 */
package ai.ralvolia.feature.schedule

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class DeviceCalendarEvent(
    val id: String,
    val calendarId: String,
    val title: String,
    val start: Instant,
    val end: Instant,
    val isAllDay: Boolean,
    val source: String,
    val location: String?,
    val notes: String?,
    val allDayStart: LocalDate? = null,
    val allDayEnd: LocalDate? = null,
) {
    /** All-day events with known dates are matched by date range; everything else by instants. */
    fun occursOn(day: LocalDate, zone: ZoneId): Boolean {
        val dayStart = day.atStartOfDay(zone).toInstant()
        val nextDayStart = day.plusDays(1).atStartOfDay(zone).toInstant()
        return if (isAllDay && allDayStart != null && allDayEnd != null) {
            // The all-day end date is exclusive, so an event dated 5 to 6 May occurs on 5 May
            // only.
            allDayStart.atStartOfDay(zone).toInstant() < nextDayStart &&
                allDayEnd.atStartOfDay(zone).toInstant() > dayStart
        } else {
            // A zero-length or inverted event counts as lasting one second, so an event starting
            // and ending at midnight still matches that day.
            start < nextDayStart && maxOf(end, start.plusSeconds(1)) > dayStart
        }
    }

    fun startMinute(day: LocalDate, zone: ZoneId): Int? {
        if (isAllDay) return null
        val dayStart = day.atStartOfDay(zone).toInstant()
        // An event that began on an earlier day clamps to minute 0.
        val local = maxOf(start, dayStart).atZone(zone)
        return local.hour * 60 + local.minute
    }
}
