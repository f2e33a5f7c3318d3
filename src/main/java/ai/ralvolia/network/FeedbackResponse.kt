package ai.ralvolia.network

import kotlinx.serialization.Serializable

/** Response envelope: `{report: FeedbackReport}`. */
@Serializable
data class FeedbackResponse(val report: FeedbackReport)
