/*
 * Suspends until the idea store finishes its refresh.
 */
package ai.ralvolia.feature.spark

import ai.ralvolia.appcore.IdeaStore

internal suspend fun refreshStore(store: IdeaStore) {
    store.refresh()
}
