/*
 * Finalizes a pending memo deletion, telling the store whether connectivity currently reports
 * online.
 */
package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.MemoStore
import ai.ralvolia.network.models.MemoItem

internal suspend fun commitPendingDeletion(
    store: MemoStore,
    pending: MemoItem,
    environment: AppEnvironment
) {
    store.commitDelete(pending.id, environment.connectivity.isOnline.value)
}
