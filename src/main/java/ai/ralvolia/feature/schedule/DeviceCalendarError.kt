/*
 * Lists the two device calendar error cases, AccessOff and CalendarsUnavailable.
 */
package ai.ralvolia.feature.schedule

enum class DeviceCalendarError {
    AccessOff,
    CalendarsUnavailable,
}
