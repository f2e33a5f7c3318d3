/*
 * Saves an edited draft as a new memo, passing its priority's raw value.
 */
package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.MemoStore

internal suspend fun addDraftMemo(store: MemoStore, saved: TodoEditDraft) {
    store.add(saved.title, saved.content, priority = saved.priority.rawValue)
}
