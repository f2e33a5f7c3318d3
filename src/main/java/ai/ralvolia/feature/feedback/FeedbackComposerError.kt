package ai.ralvolia.feature.feedback

/**
 * Lists composer failures; each constant keeps in res the Android string resource id of its
 * message.
 */
enum class FeedbackComposerError(val res: Int) {
    SAVE_FAILED(R.string.feedback_error_save),
    IMAGE_UNREADABLE(R.string.feedback_error_image_load),
    IMAGE_SOURCE_TOO_LARGE(R.string.feedback_error_image_20mb),
    IMAGE_TOO_LARGE(R.string.feedback_error_image_too_large),
    SHARE_PREPARE_FAILED(R.string.feedback_error_share_prepare),
}
