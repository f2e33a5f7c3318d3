package ai.ralvolia.feature.schedule

import java.time.ZoneId

internal suspend fun refreshDeviceCalendars(
    store: DeviceCalendarStore,
    zone: ZoneId,
) {
    // loadChoices is true, so the calendar list is reloaded along with events.
    store.refresh(zone, loadChoices = true)
}
