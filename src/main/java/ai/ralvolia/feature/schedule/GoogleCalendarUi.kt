package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.GoogleCalendarMessage
import ai.ralvolia.network.models.GoogleCalendarEntry

/** UI state for the Google Calendar integration. */
data class GoogleCalendarUi(
    val available: Boolean = false,
    val connection: GoogleConnection = GoogleConnection.NotConnected,
    val email: String = "",
    val calendarName: String = "Planner",
    val lastSynced: String? = null,
    val twoWay: Boolean = false,
    val upgradeRequired: Boolean = false,
    val canChooseCalendars: Boolean = false,
    val selectedCalendars: Int = 0,
    val readOnlyItems: Int = 0,
    val lastPulled: String? = null,
    /** The app's own calendar plus the readable Google calendars — null until first loaded. */
    val calendars: List<GoogleCalendarEntry>? = null,
    val calendarsLoading: Boolean = false,
    /** Whether loading the calendar list failed. */
    val calendarsFailed: Boolean = false,
    val lastError: String = "",
    val working: Boolean = false,
    val message: GoogleCalendarMessage? = null,
    val confirmingDisconnect: Boolean = false,
)
