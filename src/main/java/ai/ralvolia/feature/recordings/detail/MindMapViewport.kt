package ai.ralvolia.feature.recordings.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs

/**
 * Zoom and pan state of the mind map canvas, with the pure pan/zoom math.
 */
@Suppress("ktlint:standard:function-naming")
internal class MindMapViewport {
    var zoom by mutableFloatStateOf(1f)
    var offset by mutableStateOf(Offset.Zero)
    var size by mutableStateOf(IntSize.Zero)
    var contentSize by mutableStateOf(IntSize.Zero)

    /** Whether the one-time initial fit ran. */
    var fitted = false

    /**
     * Keeps the fixed-size layout reachable: when the scaled content fits the
     * axis it centers; when it overflows, pan is clamped so it cannot leave
     * dead space beside the content.
     */
    fun clamped(
        candidate: Offset,
        scale: Float = zoom,
    ): Offset {
        fun axis(
            c: Float,
            vp: Int,
            ct: Int,
        ): Float {
            val scaledSize = ct * scale
            val free = vp - scaledSize
            return if (scaledSize <= vp) {
                free / 2f
            } else {
                // Overflowing content keeps the offset between the negative free space and 0, so a
                // 1000 viewport with 1500 content allows -500..0.
                c.coerceIn(free, 0f)
            }
        }
        return Offset(
            axis(candidate.x, size.width, contentSize.width),
            axis(candidate.y, size.height, contentSize.height),
        )
    }

    /**
     * Zooms to [target] keeping [anchor] in place, then applies an extra
     * [pan] correction.
     */
    fun zoomAround(
        target: Float,
        anchor: Offset,
        pan: Offset = Offset.Zero,
    ) {
        // The positive lower bound keeps zoom non-zero, so the next ratio stays finite.
        val next = target.coerceIn(0.001f, 1.8f)
        val ratio = next / zoom
        // Scaling the offset's distance from the anchor keeps the content under the anchor fixed:
        // offset 0, anchor 500, zoom 1 to 2 gives -500.
        val transformed = (offset - anchor) * ratio + anchor + pan
        // Clamped with the new scale, because zoom is stored only afterwards.
        offset = clamped(transformed, next)
        zoom = next
    }

    /** Zooms around the centre of the viewport. */
    fun zoomAroundCenter(target: Float) {
        // NaN also fails this comparison, and coerceIn would pass NaN through.
        if (!(abs(target) <= Float.MAX_VALUE)) return // ignore non-finite targets
        val cx = size.width / 2f
        val cy = size.height / 2f
        zoomAround(target, Offset(cx, cy))
    }

}
