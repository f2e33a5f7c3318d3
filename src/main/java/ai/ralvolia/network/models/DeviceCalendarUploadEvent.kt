package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * One phone calendar event in a [DeviceCalendarUpload]. Timed events carry offset timestamps;
 * all-day events carry dates with an exclusive end.
 */
@Serializable
data class DeviceCalendarUploadEvent(
    val id: String,
    val title: String,
    val start: String,
    val end: String,
    val allDay: Boolean,
    val location: String,
    val calendar: String,
)
