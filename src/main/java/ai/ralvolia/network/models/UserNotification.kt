/*
 * Holds one serializable notification whose fields other than id default to null when absent, with
 * read state derived from readAt.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UserNotification(
    val id: String,
    val title: String? = null,
    val content: String? = null,
    val category: String? = null,
    val status: String? = null,
    val important: Boolean? = null,
    val targetType: String? = null,
    val targetValue: String? = null,
    val targetSnapshot: String? = null,
    val createdAt: String? = null,
    val deliveredAt: String? = null,
    val readAt: String? = null
) {
    /**
     * A null or empty readAt both count as unread.
     */
    val isRead: Boolean
        get() = !readAt.isNullOrEmpty()
}
