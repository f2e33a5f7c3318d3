package ai.ralvolia.feature.focus

import ai.ralvolia.appcore.FocusStore

/**
 * Suspending wrapper that asks the focus store to refresh itself.
 */
suspend fun refreshFocusStore(store: FocusStore) {
    store.refresh()
}
