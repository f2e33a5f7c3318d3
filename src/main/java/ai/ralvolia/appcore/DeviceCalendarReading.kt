package ai.ralvolia.appcore

import java.time.Instant

/**
 * Read access to device calendars and their event instances.
 */
interface DeviceCalendarReading {
    /**
     * The device calendars that can be read.
     */
    suspend fun calendars(): List<DeviceCalendarInfo>?

    /**
     * Instances of [calendarIds] in the [from, to) window. Notes are only
     * included when [includeNotes] is true.
     */
    suspend fun instances(
        calendarIds: Set<String>,
        from: Instant,
        to: Instant,
        includeNotes: Boolean = false,
    ): List<DeviceCalendarInstance>?

    /**
     * True when device calendars can be read.
     */
    fun hasAccess(): Boolean
}
