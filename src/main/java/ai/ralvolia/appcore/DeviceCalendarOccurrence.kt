package ai.ralvolia.appcore

import java.time.Instant

/** Occurrence projection of a [DeviceCalendarInstance], without notes. */
data class DeviceCalendarOccurrence(
    val calendarId: String,
    val eventKey: String,
    val title: String,
    val start: Instant,
    val end: Instant,
    val isAllDay: Boolean,
    val location: String?,
    val calendarLabel: String,
)
