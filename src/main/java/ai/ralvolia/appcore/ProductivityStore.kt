package ai.ralvolia.appcore

import java.util.concurrent.CancellationException

// Cancellation must not be swallowed into a failed Result.
private fun <T> Result<T>.rethrowCancellation(): Result<T> {
    // Other failures stay wrapped in the Result; only cancellation is thrown.
    if (exceptionOrNull() is CancellationException) throw exceptionOrNull()!!
    return this
}
