/*
 * Serializable reply wrapping one ScheduleItem under a required item field.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleItemResponse(
    val item: ScheduleItem
)
