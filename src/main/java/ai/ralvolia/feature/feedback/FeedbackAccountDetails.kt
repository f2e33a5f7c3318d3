package ai.ralvolia.feature.feedback

/**
 * Data class with value equality for an account id plus optional display name and email.
 */
data class FeedbackAccountDetails(
    val id: String,
    val displayName: String?,
    val email: String?,
)
