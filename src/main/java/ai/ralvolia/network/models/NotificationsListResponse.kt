/*
 * Carries a list of notifications and an unread count, each null when absent from the JSON.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsListResponse(
    val notifications: List<UserNotification>? = null,
    val unreadCount: Int? = null,
)
