@file:JvmName("DeviceCalendarReadingKt")

package ai.ralvolia.appcore

import java.time.Instant

/**
 * Occurrences of [calendarIds] in the [from, to) window. Null when no
 * calendars are given and there is no access, or when no instances were
 * returned.
 */
suspend fun DeviceCalendarReading.occurrences(
    calendarIds: Set<String>,
    from: Instant,
    to: Instant,
): List<DeviceCalendarOccurrence>? {
    // An empty set never queries instances: an empty list means readable with nothing selected,
    // null means no access.
    if (calendarIds.isEmpty()) return if (hasAccess()) emptyList() else null
    // Notes are never requested, because occurrences have no notes field.
    return instances(calendarIds, from, to, includeNotes = false)?.map { projection ->
        DeviceCalendarOccurrence(
            calendarId = projection.calendarId,
            eventKey = projection.eventKey,
            title = projection.title,
            start = projection.start,
            end = projection.end,
            isAllDay = projection.isAllDay,
            location = projection.location,
            calendarLabel = projection.calendarLabel,
        )
    }
}
