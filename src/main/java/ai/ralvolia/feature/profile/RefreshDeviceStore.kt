package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AppEnvironment

/** Refreshes the shared device store. */
internal suspend fun refreshDeviceStore(environment: AppEnvironment) {
  // Suspends until the device store's refresh returns, so callers need a coroutine.
  environment.deviceStore.refresh()
}
