/*
 * Hands an edited memo item to the store to save.
 */
package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.MemoStore
import ai.ralvolia.network.models.MemoItem

internal suspend fun updateMemo(store: MemoStore, updated: MemoItem) {
    store.update(updated)
}
