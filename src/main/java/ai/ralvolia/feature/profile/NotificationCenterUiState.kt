/*
 * Immutable notification center screen state; the defaults describe an empty, idle list with zero
 * unread and no error.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.network.models.UserNotification

data class NotificationCenterUiState(
    val notifications: List<UserNotification> = emptyList(),
    val unreadCount: Int = 0,
    val isLoading: Boolean = false,
    val hasError: Boolean = false,
    val isRefreshing: Boolean = false,
)
