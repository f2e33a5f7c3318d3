/*
 * Suspends until the given recording store finishes its refresh.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.RecordingStore

private suspend fun refreshStore(store: RecordingStore) {
    store.refresh()
}
