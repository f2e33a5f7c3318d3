/*
 * Plain outcome codes for a feedback save, with no text attached.
 */
package ai.ralvolia.appcore

enum class FeedbackStoreMessage {
    LOCAL_STORAGE_UNAVAILABLE,
    SIGN_IN_AGAIN,
    SERVER_REJECTED,
    SAVED_WILL_RETRY,
}
