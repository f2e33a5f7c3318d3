package ai.ralvolia.appcore

import java.time.Instant

/**
 * One read-only device-calendar event instance within a time window.
 */
data class DeviceCalendarInstance(
    /** [DeviceCalendarInfo.id] the instance lives in. */
    val calendarId: String,
    /** Per-instance identity of the event. */
    val eventKey: String,
    val title: String,
    val start: Instant,
    val end: Instant,
    val isAllDay: Boolean,
    val location: String?,
    /** Present only when the instance request asked for notes. */
    val notes: String?,
    /** Display label of the calendar. */
    val calendarLabel: String,
)
