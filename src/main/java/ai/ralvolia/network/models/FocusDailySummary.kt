/*
 * Serializable daily focus total: date and time-zone strings with an integer count of seconds.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class FocusDailySummary(
    val date: String,
    val timeZone: String,
    val seconds: Int
)
