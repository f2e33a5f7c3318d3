package ai.ralvolia.feature.schedule

import java.time.ZoneId

/** Refreshes the device calendar state for the given zone. */
suspend fun refreshRegisteredCalendars(
    store: DeviceCalendarStore,
    zone: ZoneId,
) {
    // Same call as refreshDeviceCalendars; the zone is passed through unchanged.
    store.refresh(zone)
}
