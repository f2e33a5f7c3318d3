package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Device calendar events for a range. All fields are required by serialization.
 */
@Serializable
data class DeviceCalendarUpload(
    /** Time zone id of the device. */
    val timeZone: String,
    /** Start of the uploaded range. */
    val rangeStart: String,
    /** End of the uploaded range. */
    val rangeEnd: String,
    val events: List<DeviceCalendarUploadEvent>
)
