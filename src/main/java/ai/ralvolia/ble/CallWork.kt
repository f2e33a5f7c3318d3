/*
 * Wraps a suspending block so callers can invoke it with a scope.
 */
package ai.ralvolia.ble

import kotlinx.coroutines.CoroutineScope

internal class CallWork<T>(
    private val block: suspend () -> T,
) {
    suspend operator fun invoke(scope: CoroutineScope): T = block()
}
