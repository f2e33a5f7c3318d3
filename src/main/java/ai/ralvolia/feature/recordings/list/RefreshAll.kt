/*
 * Launches the recording and device refreshes as concurrent child coroutines and returns without
 * waiting for either.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.RecordingStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.refreshAll(store: RecordingStore, environment: AppEnvironment) {
    launch { store.refresh() }
    launch { environment.deviceStore.refresh() }
}
