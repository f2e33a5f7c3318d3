package ai.ralvolia.feature.talk

import androidx.compose.material3.SwipeToDismissBoxState
import kotlinx.coroutines.CoroutineScope

/** Moves the swipe box back to its settled position. */
private class AskHistorySwipeReset(
    private val state: SwipeToDismissBoxState,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Suspends in the caller's coroutine until the reset completes.
     */
    override suspend fun invoke(scope: CoroutineScope) = state.reset()
}
