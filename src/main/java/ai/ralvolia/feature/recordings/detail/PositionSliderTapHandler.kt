/*
 * Turns a tap on the position slider into one scrub to the tapped position, followed by the finish
 * callback. Callbacks and the upper bound are read through State when the tap happens, so each tap
 * uses their latest values.
 */
package ai.ralvolia.feature.recordings.detail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

internal class PositionSliderTapHandler(
    private val enabled: Boolean,
    private val thumb: Dp,
    private val currentScrub: State<(Long) -> Unit>,
    private val currentUpper: State<Long>,
    private val currentFinished: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When disabled, the handler returns before detecting gestures, so taps are ignored.
        if (!enabled) return
        detectTapGestures(
            onTap = { offset ->
                currentScrub.value(
                    positionSliderPositionAt(
                        upper = currentUpper,
                        x = offset.x,
                        width = size.width,
                        thumbWidthPx = thumb.toPx(),
                    ),
                )
                currentFinished.value()
            },
        )
    }
}

/**
 * Maps an x coordinate to a position, keeping the thumb's half-width at both ends, the same
 * mapping the slider's drag uses.
 */
internal fun positionSliderPositionAt(upper: State<Long>, x: Float, width: Int, thumbWidthPx: Float): Long =
    (((x - thumbWidthPx / 2f) / (width - thumbWidthPx).coerceAtLeast(1f)).coerceIn(0f, 1f) * upper.value).toLong()
