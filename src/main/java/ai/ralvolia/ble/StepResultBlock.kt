/*
 * Runs a suspending block and wraps its result, even null, in a Box.
 */
package ai.ralvolia.ble

import kotlinx.coroutines.CoroutineScope

internal class StepResultBlock<T>(
    private val block: suspend () -> T,
) {
    suspend operator fun invoke(scope: CoroutineScope): RalvoliaBleService.Box<T> = RalvoliaBleService.Box(block())
}
