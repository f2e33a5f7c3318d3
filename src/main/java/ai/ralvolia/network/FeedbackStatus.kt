package ai.ralvolia.network

import kotlinx.serialization.Serializable

/**
 * Feedback status. An unknown raw value decodes to [UNKNOWN] so a new server state never fails the
 * request.
 */
@Serializable(with = FeedbackStatus.Serializer::class)
enum class FeedbackStatus(val rawValue: String) {
    NEW("new"), IN_PROGRESS("in_progress"),
    AWAITING_VERIFICATION("awaiting_verification"), RESOLVED("resolved"),
    UNKNOWN("unknown");

    /**
     * Decoding matches by raw value, so the wire strings, not the constant names, must stay
     * stable.
     */
    internal object Serializer : FallbackEnumSerializer<FeedbackStatus>(
        "FeedbackStatus", FeedbackStatus.entries, FeedbackStatus::rawValue, UNKNOWN,
    )
}
