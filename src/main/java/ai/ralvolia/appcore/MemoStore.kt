package ai.ralvolia.appcore

import ai.ralvolia.network.models.MemoItem
import java.text.BreakIterator
import java.time.Clock
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException

internal fun MemoItem.withDone(done: Boolean): MemoItem = MemoItem(
    id = id,
    title = title,
    content = content,
    date = date,
    done = done,
    priority = priority,
)

/**
 * Fractional seconds are dropped, so the ISO-8601 UTC string ends at whole seconds.
 */
internal fun isoNow(clock: Clock): String =
    Instant.now(clock).truncatedTo(ChronoUnit.SECONDS).toString()

// Count Unicode grapheme clusters so VS16 emoji, ZWJ sequences, and combining
// marks remain user-perceived characters.
internal fun String.graphemePrefix(maxCharacters: Int): String {
    val boundary = BreakIterator.getCharacterInstance()
    boundary.setText(this)
    var end = 0
    repeat(maxCharacters) {
        end = boundary.next()
        // With fewer clusters than requested, the whole string comes back unchanged; zero or
        // negative counts yield an empty string.
        if (end == BreakIterator.DONE) return this
    }
    return substring(0, end)
}

/**
 * Rethrown so a cancelled coroutine stays cancelled instead of becoming an ordinary failure.
 */
internal fun <T> Result<T>.rethrowCancellation(): Result<T> =
    onFailure { if (it is CancellationException) throw it }

// Runs the block and swallows any failure except cancellation.
internal suspend fun ignoringFailure(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
    }
}
