package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AppEnvironment

/** Refreshes the shared notification store's unread count. */
internal suspend fun refreshUnreadCount(environment: AppEnvironment) {
  // Suspends until the unread count refresh returns, so callers need a coroutine.
  environment.notificationStore.refreshUnreadCount()
}
