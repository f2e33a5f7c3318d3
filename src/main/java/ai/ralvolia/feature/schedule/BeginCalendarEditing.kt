/*
 * Starts editing the device calendar selection: it reloads calendars with their choices, then
 * either asks for read access or opens the selection step.
 */
package ai.ralvolia.feature.schedule

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import java.time.ZoneId

internal suspend fun beginCalendarEditing(
    store: DeviceCalendarStore,
    zone: ZoneId,
    step: MutableState<CalendarsStep>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    requestingAccess: MutableState<Boolean>,
) {
    // Refreshing first makes hasAccess reflect the current permission before it is checked.
    store.refresh(zone, loadChoices = true)
    if (!store.hasAccess.value) {
        requestAccess(store, permissionLauncher, requestingAccess)
        return
    }
    store.beginEditing(zone)
    step.value = CalendarsStep.Select
}

/** Asks for calendar access once at a time, and only while an account is active. */
internal fun requestAccess(
    store: DeviceCalendarStore,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    requestingAccess: MutableState<Boolean>,
) {
    if (!requestingAccess.value && store.activeOwnerId.value != null) {
        // The flag is set before launching, so a repeat call while the prompt is pending does
        // nothing.
        requestingAccess.value = true
        permissionLauncher.launch(Manifest.permission.READ_CALENDAR)
    }
}
