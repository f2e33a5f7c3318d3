/*
 * Forwards a load-more request to the feedback store, suspending until it returns.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.FeedbackStore

private suspend fun loadMoreFeedback(store: FeedbackStore) {
    store.loadMore()
}
