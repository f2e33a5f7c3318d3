/*
 * Calls refreshWhileSyncing on the Google calendar store, and skips it entirely when the user is
 * not authenticated.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.GoogleCalendarStore

internal suspend fun refreshCalendarsIfAuthenticated(
    environment: AppEnvironment,
    google: GoogleCalendarStore,
) {
    if (environment.auth.isAuthenticated) {
        google.refreshWhileSyncing()
    }
}
