/*
 * Animates a swiped row's dismiss state back to its default position; it suspends, so it must be
 * called from a coroutine.
 */
package ai.ralvolia.feature.todo

import androidx.compose.material3.SwipeToDismissBoxState

private suspend fun resetDismissState(dismissState: SwipeToDismissBoxState) {
    dismissState.reset()
}
