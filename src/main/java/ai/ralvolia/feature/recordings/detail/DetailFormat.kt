package ai.ralvolia.feature.recordings.detail

import ai.ralvolia.feature.recordings.list.RecordingListDisplay
import java.util.Locale

/** Time and rate labels of the recording detail screen. */
internal object DetailFormat {
    /** The recording length, as the list shows it: 65 s gives "1:05". */
    fun duration(seconds: Double?): String = RecordingListDisplay.duration(seconds)

    /** A playback position in whole elapsed seconds: 61_900 ms gives "1:01". */
    fun elapsedMs(ms: Long): String {
        val total = ms.coerceAtLeast(0L) / 1_000
        return if (total >= 3_600) {
            String.format(Locale.ROOT, "%d:%02d:%02d", total / 3_600, (total % 3_600) / 60, total % 60)
        } else {
            String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60)
        }
    }

    /** A playback rate: 1f gives "1×", 1.25f gives "1.25×". */
    fun rate(rate: Float): String = rate.toString().removeSuffix(".0") + "×"
}
