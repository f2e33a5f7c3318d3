/*
 * Defines one row of the idea table. ownerId and localId together form the primary key, so a
 * localId may repeat across owners.
 */
package ai.ralvolia.database

import androidx.room.Entity

@Entity(
    tableName = "idea",
    primaryKeys = ["ownerId", "localId"],
)
data class IdeaRecord(
    val localId: String,
    val ownerId: String,
    val serverId: String? = null,
    val title: String,
    val content: String,
    val date: String? = null,
    val dirty: Boolean = false,
    val deleted: Boolean = false,
    val syncState: String? = null,
    val updatedAt: String? = null,
    val lastSyncedAt: String? = null,
)
