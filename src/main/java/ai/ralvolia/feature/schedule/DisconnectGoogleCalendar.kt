/*
 * Disconnects the Google calendar store, passing on whether its calendar should be deleted.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.GoogleCalendarStore

internal suspend fun disconnectGoogleCalendar(
    google: GoogleCalendarStore,
    deleteCalendar: Boolean,
) {
    google.disconnect(deleteCalendar)
}
