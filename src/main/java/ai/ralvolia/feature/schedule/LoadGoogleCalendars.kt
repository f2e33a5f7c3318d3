/*
 * Loads the Google calendar list through the store in a suspending call.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.GoogleCalendarStore

internal suspend fun loadGoogleCalendars(google: GoogleCalendarStore) {
    google.loadCalendars()
}
