package ai.ralvolia.ble.android

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * Tracks device addresses whose link is closing.
 *
 * [closing] marks an address as closing and [released] completes that mark.
 * [awaitReleased] returns immediately when nothing is closing for the address
 * and otherwise waits until it is released, but no longer than [maxWait]
 * measured from when the close was marked. Times come from [time], a
 * monotonic source by default.
 */
class LinkReleaseGate(
    private val maxWait: Duration = 2.toDuration(DurationUnit.SECONDS),
    private val time: TimeSource = TimeSource.Monotonic,
) {
    private val closing = HashMap<String, Closing>()

    fun closing(address: String) {
        // A second close for the same address replaces the entry. Callers waiting on the old one
        // are never completed and run to their timeout.
        closing[address] = Closing(time.markNow())
    }

    fun released(address: String) {
        closing.remove(address)?.released?.complete(Unit)
    }

    fun isClosing(address: String): Boolean = closing.containsKey(address)

    suspend fun awaitReleased(address: String) {
        val entry = closing[address] ?: return
        // Remaining time counts from when the close was marked, not from this call. With maxWait 2
        // s and a mark 1.5 s old, this waits at most 0.5 s, and not at all once 2 s have passed.
        val remaining = maxWait - entry.since.elapsedNow()
        if (remaining > Duration.ZERO) {
            // A timeout returns null without throwing, so the entry below is dropped either way.
            withTimeoutOrNull(remaining) { entry.released.await() }
        }
        // Drop the entry only if no newer close replaced it meanwhile.
        if (closing[address] === entry) closing.remove(address)
    }

    private class Closing(
        val since: TimeMark,
    ) {
        val released: CompletableDeferred<Unit> = CompletableDeferred()
    }
}
