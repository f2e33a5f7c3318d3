/*
 * State the detail screen for one schedule item renders: its zone, delete-confirmation, busy flag
 * and optional error.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.network.models.ScheduleItem
import java.time.ZoneId

data class ScheduleItemDetailUi(
    val item: ScheduleItem,
    val zone: ZoneId,
    val confirmingDelete: Boolean = false,
    val working: Boolean = false,
    val error: String? = null,
)
