/*
 * Applies a push outcome to the local store: a deleted snapshot or a missing server item removes
 * the row, and otherwise the server item is upserted for the owner.
 */
package ai.ralvolia.appcore

import ai.ralvolia.database.IdeaRecord
import ai.ralvolia.network.models.IdeaItem

internal suspend fun IdeaStore.performPush(
    snap: IdeaRecord,
    ownerId: String,
    id: String,
    item: IdeaItem?,
) {
    if (snap.deleted) {
        dao.delete(ownerId, id)
    } else {
        if (item != null) {
            dao.upsert(record(item, ownerId, false, true))
        } else {
            dao.delete(ownerId, id)
        }
    }
}
