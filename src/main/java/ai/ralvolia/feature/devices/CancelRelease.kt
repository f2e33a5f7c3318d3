/*
 * Cancels a release task by passing the "cancel" action to the store's changeRelease.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceStore
import ai.ralvolia.network.models.DeviceReleaseTask

suspend fun cancelRelease(store: DeviceStore, task: DeviceReleaseTask) {
    store.changeRelease(task, "cancel")
}
