package ai.ralvolia.appcore

/** A feedback report still waiting in the local queue. */
data class PendingFeedback(
    val clientReportId: String,
    val state: PendingFeedbackState,
    val createdAt: String,
    val lastError: PendingFeedbackError?,
)

enum class PendingFeedbackState {
    QUEUED,
    SENDING,
    FAILED;

    companion object {
        /** Maps a stored queue state; anything else waits in the queue. */
        fun from(state: String): PendingFeedbackState = when (state) {
            "sending" -> SENDING
            "failed" -> FAILED
            else -> QUEUED
        }
    }
}

enum class PendingFeedbackError {
    REJECTED,
    SIGN_IN_REQUIRED,
    WAITING_TO_RETRY,
}
