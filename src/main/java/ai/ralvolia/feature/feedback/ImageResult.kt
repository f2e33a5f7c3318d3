package ai.ralvolia.feature.feedback

/** The outcome of preparing a screenshot: the image, or why it can't be attached. */
internal sealed interface ImageResult {
    class Ready(val image: PreparedImage) : ImageResult
    data object SourceTooLarge : ImageResult
    data object Unreadable : ImageResult
    data object EncodedTooLarge : ImageResult
}
