/*
 * Applies one memo's push outcome to the store's DAO. A deleted snapshot, or a missing item,
 * removes the owner's row. Otherwise the item is upserted as a clean record marked synced.
 */
package ai.ralvolia.appcore

import ai.ralvolia.database.MemoRecord
import ai.ralvolia.network.models.MemoItem

private class MemoPushAction(
    private val snap: MemoRecord,
    private val store: MemoStore,
    private val ownerId: String,
    private val id: String,
    private val item: MemoItem?,
) {
    suspend operator fun invoke(): Unit = with(store) {
        when {
            snap.deleted -> dao.delete(ownerId, id)
            item != null -> dao.upsert(record(item, ownerId, false, true))
            else -> dao.delete(ownerId, id)
        }
    }
}
