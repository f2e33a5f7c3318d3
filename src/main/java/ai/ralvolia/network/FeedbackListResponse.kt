/*
 * Serializable list of feedback reports paired with an integer total.
 */
package ai.ralvolia.network

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackListResponse(
    val reports: List<FeedbackReport>,
    val total: Int,
)
