/*
 * Retries a release task by passing the "retry" action to changeRelease.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceStore
import ai.ralvolia.network.models.DeviceReleaseTask

suspend fun retryRelease(store: DeviceStore, task: DeviceReleaseTask) {
    store.changeRelease(task, "retry")
}
