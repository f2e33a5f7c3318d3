package ai.ralvolia.feature.schedule

import java.time.ZoneId

internal suspend fun refreshDeviceCalendars(
    store: DeviceCalendarStore,
    zone: ZoneId,
) {
    // includeCalendars is true, so the calendar list is reloaded along with events.
    store.refresh(zone, includeCalendars = true)
}
