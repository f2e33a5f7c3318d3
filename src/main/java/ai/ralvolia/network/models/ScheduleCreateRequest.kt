/*
 * Serializable request body carrying a list of ScheduleItem values, required when decoding.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleCreateRequest(
    val items: List<ScheduleItem>
)
