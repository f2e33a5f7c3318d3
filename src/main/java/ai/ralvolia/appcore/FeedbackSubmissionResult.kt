/*
 * A submission ends either queued under an id or sent with the server's report.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.FeedbackReport

sealed interface FeedbackSubmissionResult {
    data class Queued(val id: String) : FeedbackSubmissionResult
    data class Sent(val report: FeedbackReport) : FeedbackSubmissionResult
}
