/*
 * Releases a resource by its runtime type: an AutoCloseable is closed, an ExecutorService is shut
 * down and awaited, a TypedArray is recycled, and anything else throws IllegalArgumentException.
 */
package ai.ralvolia.feature.schedule

import android.content.res.TypedArray
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

fun Any.closeResource(): Unit =
    when (this) {
        is AutoCloseable -> close()
        is ExecutorService -> shutdownExecutor(this)
        is TypedArray -> recycle()
        else -> throwUnsupported()
    }

/** Shuts the executor down and waits for it to terminate, restoring the interrupt flag if interrupted. */
private fun shutdownExecutor(service: ExecutorService) {
    // The common pool is never shut down here, and a terminated executor needs no waiting.
    if (service === ForkJoinPool.commonPool() || service.isTerminated) return
    service.shutdown()
    var interrupted = false
    var done = false
    while (!done) {
        try {
            // Waits a day at a time until termination; only the first interrupt calls shutdownNow,
            // and later ones just repeat the wait.
            done = service.awaitTermination(1, TimeUnit.DAYS)
        } catch (_: InterruptedException) {
            if (!interrupted) {
                service.shutdownNow()
                interrupted = true
            }
        }
    }
    if (interrupted) Thread.currentThread().interrupt()
}

private fun throwUnsupported(): Nothing = throw IllegalArgumentException()
