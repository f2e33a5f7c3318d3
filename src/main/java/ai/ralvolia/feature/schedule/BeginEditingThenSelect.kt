/*
 * Begins device-calendar editing in the zone, then sets the step to Select once that suspend call
 * returns.
 */
package ai.ralvolia.feature.schedule

import androidx.compose.runtime.MutableState
import java.time.ZoneId

suspend fun beginEditingThenSelect(
    store: DeviceCalendarStore,
    zone: ZoneId,
    step: MutableState<CalendarsStep>,
) {
    store.beginEditing(zone)
    step.value = CalendarsStep.Select
}
