/*
 * Bundles the notification center's user callbacks; each defaults to a no-op, so callers pass only
 * the handlers they need.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.network.models.UserNotification

data class NotificationCenterActions(
    val onBack: () -> Unit = {},
    val onRefresh: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onMarkRead: (UserNotification) -> Unit = {},
    val onMarkAllRead: () -> Unit = {},
)
