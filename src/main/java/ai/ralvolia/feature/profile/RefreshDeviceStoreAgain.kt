package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AppEnvironment

/** Refreshes the shared device store. */
internal suspend fun refreshDeviceStoreAgain(environment: AppEnvironment) {
  // This makes the same call as refreshDeviceStore, on the same shared deviceStore.
  environment.deviceStore.refresh()
}
