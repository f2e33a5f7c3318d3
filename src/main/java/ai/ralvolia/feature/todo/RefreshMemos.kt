/*
 * Reloads memos from the store without showing any refresh indicator.
 */
package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.MemoStore

private suspend fun refreshMemos(store: MemoStore) {
    store.refresh()
}
