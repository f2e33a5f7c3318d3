/*
 * Classifies transcript and summary state strings into active or terminal groups, and needsPolling
 * combines these predicates, so a null or unrecognised transcript state never triggers polling.
 */
package ai.ralvolia.network.models

object RecordingStatus {

    fun transcriptActive(state: String?): Boolean =
        state == "pending" || state == "processing"

    fun summaryActive(state: String?): Boolean =
        state == "pending" || state == "processing" || state == "dispatched" || state == "generating"

    fun transcriptTerminal(state: String?): Boolean =
        state == "completed" || state == "failed" || state == "uploaded"

    /**
     * Example: transcript "completed" with summary "generating" polls, while transcript "failed"
     * never polls, whatever the summary state.
     */
    fun needsPolling(transcriptState: String?, summaryState: String?): Boolean =
        transcriptActive(transcriptState) ||
            (transcriptState == "completed" && summaryActive(summaryState))
}
