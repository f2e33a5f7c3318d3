package ai.ralvolia.appcore

import java.text.BreakIterator
import java.util.concurrent.CancellationException

/**
 * Keeps at most maxCharacters grapheme clusters, so a combining sequence is never split. A shorter
 * string is returned whole.
 */
internal fun String.graphemePrefix(maxCharacters: Int): String {
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(this)
    var end = 0
    repeat(maxCharacters) {
        val next = iterator.next()
        if (next == BreakIterator.DONE) return this
        end = next
    }
    return substring(0, end)
}

/**
 * Passes coroutine cancellation on instead of leaving it inside a failed Result.
 */
internal fun <T> Result<T>.rethrowCancellation(): Result<T> {
    val failure = exceptionOrNull()
    if (failure is CancellationException) throw failure
    return this
}

internal suspend fun ignoringFailure(block: suspend () -> Unit) {
    try {
        block()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        // Failures are deliberately swallowed; only cancellation propagates.
    }
}
