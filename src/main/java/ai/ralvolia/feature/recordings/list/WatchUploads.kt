/*
 * Forwards to the store's device upload watch, suspending while it runs.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.RecordingStore

internal suspend fun watchUploads(store: RecordingStore) {
    store.watchDeviceUploads()
}
