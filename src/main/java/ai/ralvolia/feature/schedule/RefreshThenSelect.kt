/*
 * Forces a device-calendar refresh and, only if access is now granted, clears the denied flag,
 * starts editing and moves to Select.
 */
package ai.ralvolia.feature.schedule

import androidx.compose.runtime.MutableState
import java.time.ZoneId

suspend fun refreshThenSelect(
    store: DeviceCalendarStore,
    zone: ZoneId,
    accessDenied: MutableState<Boolean>,
    step: MutableState<CalendarsStep>,
) {
    store.refresh(zone, true)
    if (store.hasAccess.value) {
        accessDenied.value = false
        store.beginEditing(zone)
        step.value = CalendarsStep.Select
    }
}
