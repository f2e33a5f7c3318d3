/*
 * Fetches preview events for the zone and publishes them to reviewEvents, then moves to the review
 * step, so the events are in place before the step changes.
 */
package ai.ralvolia.feature.schedule

import androidx.compose.runtime.MutableState

import java.time.ZoneId

internal suspend fun previewCalendarEvents(
    store: DeviceCalendarStore,
    zone: ZoneId,
    reviewEvents: MutableState<List<DeviceCalendarEvent>>,
    step: MutableState<CalendarsStep>,
) {
    val events = store.preview(zone)
    reviewEvents.value = events
    step.value = CalendarsStep.Review
}
