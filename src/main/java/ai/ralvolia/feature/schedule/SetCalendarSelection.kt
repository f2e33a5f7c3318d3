/*
 * Toggles one Google calendar's selection. Only when the store accepts the change does it refresh
 * the Google data and then the productivity schedules.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.GoogleCalendarStore

internal suspend fun setCalendarSelection(
    google: GoogleCalendarStore,
    id: String,
    on: Boolean,
    environment: AppEnvironment,
) {
    if (!google.setCalendarSelected(id, on)) {
        return
    }

    google.refresh()
    environment.productivityStore.refreshSchedules()
}
