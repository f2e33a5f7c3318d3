package ai.ralvolia.ble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Suspends until the [close] job has completed. */
internal suspend fun CoroutineScope.waitUntilClosed(close: Job) = close.join()
