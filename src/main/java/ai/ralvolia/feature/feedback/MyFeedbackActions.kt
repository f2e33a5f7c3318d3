/*
 * Bundles the callbacks for the feedback view's user actions. Each defaults to a no-op lambda, so
 * callers pass only the ones they handle.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.network.FeedbackReport

internal class MyFeedbackActions(
    val onBack: () -> Unit = {},
    val onReportIssue: () -> Unit = {},
    val onRetryPending: () -> Unit = {},
    val onRefresh: () -> Unit = {},
    val onLoadMore: () -> Unit = {},
    val onOpenReport: (FeedbackReport) -> Unit = {},
)
