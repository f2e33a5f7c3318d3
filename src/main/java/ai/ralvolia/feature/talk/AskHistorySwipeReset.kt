package ai.ralvolia.feature.talk

import androidx.compose.material3.SwipeToDismissBoxState
import kotlinx.coroutines.CoroutineScope

/** Moves the swipe box back to its settled position. */
private class AskHistorySwipeReset(
    private val state: SwipeToDismissBoxState,
) {
    /**
     * Suspends in the caller's coroutine until the reset completes.
     */
    suspend operator fun invoke(scope: CoroutineScope) = state.reset()
}
