/*
 * Plays a short animated shower of petals, blooms and curls over its area each time a nonzero play
 * count arrives. A frame loop writes the seconds since start into one shared state value, where -1
 * means idle and hides the canvas. Each frame, every precomputed piece gets its own local time and
 * position along a fluttering arc. When the system animator scale is zero, it draws three fixed
 * blossoms instead.
 */
package ai.ralvolia.designsystem

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import kotlin.math.sin

/**
 * Brief shower of petals, blooms and curls played whenever [playCount] changes.
 * The component owns its lifecycle, draws still blossoms when Android animations
 * are turned off, and contributes nothing to the semantics tree.
 */
@Composable
fun SparkShower(
    playCount: Int,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Holds -1 while idle; reading it below makes composition follow every frame.
    val elapsed = remember { mutableFloatStateOf(-1f) }

    LaunchedEffect(playCount) {
        // Zero is the starting count, so nothing plays until the count first changes.
        if (playCount == 0) return@LaunchedEffect
        // Time is measured from the first awaited frame, so the first drawn frame is at about
        // zero.
        val start = withFrameNanos { it }
        elapsed.floatValue = 0f
        while (elapsed.floatValue < SHOWER_SECONDS) {
            val frame = withFrameNanos { it }
            // Nanoseconds to seconds: a 2.5e9 ns gap gives 2.5 s.
            elapsed.floatValue = (frame - start) / 1_000_000_000f
        }
        // Going back to the idle value removes the canvas at the next recomposition.
        elapsed.floatValue = -1f
    }

    if (elapsed.floatValue < 0f) return

    // The setting is read again for each new play; a scale of 0 means system animations are off.
    val reduceMotion = remember(playCount) {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }

    Canvas(modifier = modifier.fillMaxSize().clearAndSetSemantics { }) {
        if (reduceMotion) {
            drawStillBlossoms()
        } else {
            val time = elapsed.floatValue.toDouble()
            Pieces.forEach { drawPiece(it, time) }
        }
    }
}

private fun DrawScope.drawPiece(
    piece: ShowerPiece,
    globalTime: Double,
) {
    // Local time starts after the piece's delay: with a delay of 0.5 at global 1.0, t is 0.5.
    // Outside its lifetime the piece is not drawn.
    val t = (globalTime - piece.delay).takeIf { it >= 0.0 && it < PIECE_LIFETIME_SECONDS } ?: return
    // Motion is worked out in density-independent units and turned into pixels when translating.
    val logicalWidth = size.width / density
    val logicalHeight = size.height / density
    // The sideways flutter grows over the first second through minOf(1, t).
    val x = logicalWidth * 0.5 +
        piece.launchOffset +
        piece.lateralSpeed * t +
        sin(4.1 * t + piece.phase) * piece.flutter * minOf(1.0, t)
    // Constant speed plus half gravity times t squared, on a y axis that points down.
    val y = logicalHeight * 0.23 +
        piece.launchHeightOffset +
        piece.upwardSpeed * t +
        piece.gravity * 0.5 * t * t

    // Pieces more than 30 units past the left, right or bottom edge are skipped. There is no check
    // at the top.
    if (x <= -30.0 || x >= logicalWidth + 30.0 || y >= logicalHeight + 30.0) return

    // Fades in over 0.12 s and out over the last 0.45 s: t = 0.06 gives 0.5, and t = 3.5 gives
    // about 0.67.
    val fade = minOf(1.0, t / 0.12) * minOf(1.0, (PIECE_LIFETIME_SECONDS - t) / 0.45)
    val alpha = fade.toFloat()
    val activeDensity = density
    val scale = (piece.scale * activeDensity).toFloat()

    // The canvas state and the size are restored in finally, so the next piece starts from
    // untransformed coordinates.
    val previousSize = drawContext.size
    drawContext.canvas.save()
    try {
        drawContext.transform.translate(
            left = (x * activeDensity).toFloat(),
            top = (y * activeDensity).toFloat(),
        )
        drawContext.transform.rotate(
            degrees = (piece.spin * t + piece.phase * 30.0).toFloat(),
            pivot = Offset.Zero,
        )
        drawContext.transform.scale(scale, scale, pivot = Offset.Zero)
        when (piece.kind) {
            PieceKind.Petal -> drawPath(path = Petal, color = piece.color, alpha = alpha)
            PieceKind.Bloom -> drawBloom(piece.color, alpha)
            PieceKind.Curl -> drawPath(
                path = Curl,
                color = piece.color,
                alpha = alpha,
                style = Stroke(width = 2.4f, cap = StrokeCap.Round),
            )
        }
    } finally {
        drawContext.canvas.restore()
        drawContext.size = previousSize
    }
}

private fun DrawScope.drawStillBlossoms() {
    // Three blooms sit around the shower's launch point, using the first three palette colours.
    listOf(-19f to 4f, 0f to -8f, 19f to 5f).forEachIndexed { index, (ox, oy) ->
        val previousSize = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.translate(
                left = size.width * 0.5f + ox * density,
                top = size.height * 0.23f + oy * density,
            )
            drawContext.transform.scale(0.72f * density, 0.72f * density, pivot = Offset.Zero)
            drawBloom(Palette[index], 1f)
        } finally {
            drawContext.canvas.restore()
            drawContext.size = previousSize
        }
    }
}

private fun DrawScope.drawBloom(
    color: Color,
    alpha: Float,
) {
    // Five copies of the petal rotated 72° apart fill a full circle around the origin.
    repeat(5) { petal ->
        val previousSize = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.rotate(degrees = petal * 72f, pivot = Offset.Zero)
            drawPath(path = Petal, color = color, alpha = alpha)
        } finally {
            drawContext.canvas.restore()
            drawContext.size = previousSize
        }
    }
    drawCircle(
        color = Cream,
        radius = 2f,
        center = Offset.Zero,
        alpha = alpha,
    )
}

/**
 * The loop stops at 4 s, so a piece with a delay above 0.2 s is still in its lifetime when the
 * canvas goes away.
 */
private const val SHOWER_SECONDS = 4.0f
private const val PIECE_LIFETIME_SECONDS = 3.8
private const val PIECE_COUNT = 30

private val Coral = Color(0xFFD8886E)
private val Apricot = Color(0xFFEBA97D)
private val Sage = Color(0xFF819B83)
private val Lilac = Color(0xFFB19ECA)
private val Cream = Color(0xFFFBF4E3)
internal val Palette = listOf(Coral, Apricot, Sage, Lilac)

private val Petal =
    Path().apply {
        // The petal runs from y -2 to -12, so rotating about the origin spreads petals out from a
        // centre.
        moveTo(0f, -2f)
        cubicTo(-1.8f, -3.5f, -3.3f, -5.2f, -2.8f, -7.4f)
        cubicTo(-3.2f, -10.3f, -1.5f, -12f, 0f, -12f)
        cubicTo(1.5f, -12f, 3.2f, -10.3f, 2.8f, -7.4f)
        cubicTo(3.3f, -5.2f, 1.8f, -3.5f, 0f, -2f)
        close()
    }

/**
 * An open S stroke; it is only drawn with Stroke, never filled.
 */
private val Curl =
    Path().apply {
        moveTo(-5f, -5f)
        cubicTo(5f, -7f, -5f, 6f, 5f, 5f)
    }

/**
 * Built once, one piece per index.
 */
private val Pieces =
    List(PIECE_COUNT) { index -> ShowerPiece(index) }
