/*
 * Wraps one Kind in an exception whose message is that kind's user-facing text, so callers can
 * branch on kind and still show the message directly.
 */
package ai.ralvolia.appcore

internal class FeedbackStoreError(val kind: Kind) : Exception(kind.description) {
    enum class Kind(val description: String) {
        INACTIVE_ACCOUNT("Sign in to submit feedback."),
        ACCOUNT_CHANGED("The signed-in account changed. Reopen feedback from your account."),
        INVALID_DESCRIPTION("Describe the issue using 1 to 4,000 characters."),
        SCREENSHOT_TOO_LARGE("Choose a screenshot smaller than 5 MB."),
        PAYLOAD_CONFLICT("This submission is already saved. Retry it from My feedback."),
        LOCAL_STORAGE_UNAVAILABLE("Feedback could not be saved securely. Unlock your phone and try again."),
    }
}
