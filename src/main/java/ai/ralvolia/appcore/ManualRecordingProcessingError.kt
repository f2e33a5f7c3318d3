/*
 * Exception with a Kind that callers can branch on. Its message is the kind name, for example
 * "OFFLINE".
 */
package ai.ralvolia.appcore

class ManualRecordingProcessingError(
    val kind: Kind,
) : Exception(kind.name) {
    override fun toString(): String = "ManualRecordingProcessingError($kind)"

    enum class Kind {
        CONTRACT_UNAVAILABLE,
        OFFLINE,
        QUOTA_EXCEEDED,
        TIMED_OUT,
        REJECTED,
    }
}
