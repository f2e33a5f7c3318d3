/*
 * Holds an immutable snapshot of the calendars screen: the current step, access state, connected
 * device calendars, selectable choices with chosen ids, per-calendar review counts and total, any
 * error, and Google calendar state, defaulting to Home with nothing connected.
 */
package ai.ralvolia.feature.schedule

data class CalendarsUiState(
    val step: CalendarsStep = CalendarsStep.Home,
    val access: CalendarAccess = CalendarAccess.NotRequested,
    val requestingAccess: Boolean = false,
    val isConnected: Boolean = false,
    val connectedCount: Int = 0,
    val connectedNames: List<String> = emptyList(),
    val choices: List<DeviceCalendarChoice> = emptyList(),
    val selectedIds: Set<String> = emptySet(),
    val reviewCounts: Map<String, Int> = emptyMap(),
    val reviewTotal: Int = 0,
    val error: DeviceCalendarError? = null,
    val showsRemoveConfirmation: Boolean = false,
    val google: GoogleCalendarUi = GoogleCalendarUi(),
)
