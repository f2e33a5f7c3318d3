/*
 * Immutable snapshot of the feedback view: the pending items and fetched reports, plus flags for
 * loading, more available, error, retrying and refreshing. By default reports are shown, reporting
 * is allowed and both lists are empty.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.PendingFeedback
import ai.ralvolia.network.FeedbackReport

internal data class MyFeedbackUiState(
    val showsReports: Boolean = true,
    val canReport: Boolean = true,
    val pending: List<PendingFeedback> = emptyList(),
    val reports: List<FeedbackReport> = emptyList(),
    val isLoading: Boolean = false,
    val hasMore: Boolean = false,
    val hasError: Boolean = false,
    val isRetrying: Boolean = false,
    val isRefreshing: Boolean = false,
)
