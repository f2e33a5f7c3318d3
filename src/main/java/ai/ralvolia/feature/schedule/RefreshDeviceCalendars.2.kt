package ai.ralvolia.feature.schedule

import java.time.ZoneId

suspend fun refreshDeviceCalendars(store: DeviceCalendarStore, zone: ZoneId) {
    // The store does all refresh work; the zone is passed through unchanged.
    store.refresh(zone)
}
