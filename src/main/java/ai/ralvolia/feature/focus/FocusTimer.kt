package ai.ralvolia.feature.focus

import ai.ralvolia.appcore.FocusStore

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun runFocusTimer(
    model: FocusTabModel,
    store: FocusStore,
    scope: CoroutineScope,
) {
    // Runs until the calling coroutine is cancelled; delay is where cancellation lands.
    while (true) {
        delay(1.seconds)
        // Re-reads the remaining time every second and refreshes the store once the countdown hits zero.
        if (model.isRunning) {
            model.secondsRemaining = store.remainingSeconds()
            // Launched separately so a slow refresh doesn't hold up the next tick.
            if (model.secondsRemaining == 0) scope.launch { store.refresh() }
        }
    }
}
