package ai.ralvolia.appcore

/** What a feedback report is about. */
enum class FeedbackCategory {
    ISSUE,
    SHARE,
}
