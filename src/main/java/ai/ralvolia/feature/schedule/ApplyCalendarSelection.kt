/*
 * Commits the device calendar selection for the zone; on success it triggers an immediate sync and
 * leaves the screen, and on failure it sends the flow back a step.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.DeviceCalendarSync

import androidx.compose.runtime.MutableState

import java.time.ZoneId

import kotlin.time.Duration

internal suspend fun applyCalendarSelection(
    store: DeviceCalendarStore,
    zone: ZoneId,
    calendarSync: DeviceCalendarSync,
    onBack: () -> Unit,
    step: MutableState<CalendarsStep>,
) {
    if (store.applySelection(zone)) {
        calendarSync.scheduleSync(after = Duration.ZERO)
        onBack()
    } else {
        // Without calendar access the flow returns to the permission step rather than to
        // selection.
        step.value = if (store.hasAccess.value) CalendarsStep.Select else CalendarsStep.Permission
    }
}
