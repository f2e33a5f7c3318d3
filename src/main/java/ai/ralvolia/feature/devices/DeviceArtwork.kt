/*
 * Draws a device illustration: three soft elliptical glows behind a cropped hardware render, with
 * a startup screen image set into its display area. DeviceHero can drive one progress value that
 * moves from 0 to 1 and back. That value shifts two of the glows and moves the artwork up and down
 * by up to 2 dp. DeviceArtwork clips the render to a rounded silhouette, then draws the screen
 * image inside a smaller rounded clip. All device geometry is given in render pixels relative to
 * DeviceCrop and converted with one scale factor, so the shadow shape, the silhouette and the
 * screen stay aligned.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Fixes the artwork height; its width follows from the DeviceCrop aspect ratio, and the hero box
 * adds 20 dp so the ±2 dp movement has room.
 */
private val ArtworkHeight = 350.dp

/** A rectangle in the render's own pixels: its origin and its size. */
private class SourceRect(val left: Float, val top: Float, val width: Float, val height: Float)
/**
 * The part of the hardware render that is shown; its left and top are the origin for the
 * silhouette and screen coordinates below.
 */
private val DeviceCrop = SourceRect(2_900f, 560f, 2_160f, 3_350f)
/**
 * The part of the screen image drawn into the display, about 404:608, close to the display's
 * 1514:2270 ratio.
 */
private val ScreenCrop = SourceRect(29f, 152f, 404f, 608f)

@Composable
internal fun DeviceHero(
    animate: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    /**
     * Without animation, a fixed state of 0 lets the draw code read .value the same way, so
     * everything rests at its progress-0 position.
     */
    val waterProgress = if (animate) {
        rememberInfiniteTransition(label = "hero")
            .animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    tween(6_000, easing = FastOutSlowInEasing),
                    RepeatMode.Reverse,
                ),
                label = "breathing",
            )
    } else {
        rememberUpdatedState(0f)
    }
    val accessibilityDescription = stringResource(R.string.devices_hero_accessibility)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(ArtworkHeight + 20.dp)
            .semantics {
                contentDescription = accessibilityDescription
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.matchParentSize()) {
            // The state is read inside the draw lambda, so each frame only redraws the canvas and
            // does not recompose.
            val progress = waterProgress.value
            // At progress 0.5 this glow sits at lerp(18, -20, 0.5) = -1 dp horizontally, and the
            // next one sits at 37.5 dp; the third is a fixed flat ellipse 168 dp below the centre.
            glow(colors.accent.copy(alpha = 0.14f), 260f, 290f, 55f, lerp(18f, -20f, progress), -10f)
            glow(colors.online.copy(alpha = 0.10f), 220f, 260f, 55f, lerp(25f, 50f, progress), 30f)
            glow(colors.ink.copy(alpha = 0.10f), 170f, 18f, 17f, 0f, 168f)
        }
        DeviceArtwork(
            Modifier.offset { IntOffset(0, (lerp(2f, -2f, waterProgress.value) * density).roundToInt()) },
        )
    }
}

// Soft elliptical glow around the canvas centre; sizes and offsets are in dp.
private fun DrawScope.glow(
    color: Color,
    width: Float,
    height: Float,
    blur: Float,
    offsetX: Float,
    offsetY: Float,
) {
    val halfWidth = width.dp.toPx() / 2
    val halfHeight = height.dp.toPx() / 2
    val spread = blur.dp.toPx()
    val center = Offset(size.width / 2 + offsetX.dp.toPx(), size.height / 2 + offsetY.dp.toPx())
    // A circle is drawn and then scaled vertically about the centre to form an ellipse; for 260 by
    // 290 with blur 55 the radius is 185 dp and the vertical scale is 200/185.
    val radius = halfWidth + spread
    val verticalScale = (halfHeight + spread) / radius
    withTransform({ scale(1f, verticalScale, center) }) {
        // The colour is solid out to (halfWidth - spread)/radius, about 0.41 in that example, then
        // fades to transparent at the edge; coerceAtLeast keeps that stop from going below 0 when
        // the blur is wider than halfWidth.
        drawCircle(
            brush = Brush.radialGradient(
                0f to color,
                ((halfWidth - spread).coerceAtLeast(0f) / radius) to color,
                1f to color.copy(alpha = 0f),
                center = center,
                radius = radius,
            ),
            radius = radius,
            center = center,
        )
    }
}

@Composable
internal fun DeviceArtwork(modifier: Modifier = Modifier) {
    val deviceRender = ImageBitmap.imageResource(R.drawable.devices_render_hardware)
    val screenContent = ImageBitmap.imageResource(R.drawable.devices_flow_startup_reference)
    // 350 dp × 2160/3350 gives a width of about 225.7 dp.
    val width = ArtworkHeight * (DeviceCrop.width / DeviceCrop.height)
    val shape = remember {
        // The scale is worked out from the size given when the outline is made, so the remembered
        // shape still fits if the size changes.
        GenericShape { size, _ -> addPath(silhouettePath(size.height / DeviceCrop.height)) }
    }

    Canvas(
        modifier
            .size(width, ArtworkHeight)
            .shadow(
                elevation = 13.dp,
                shape = shape,
                clip = false,
                ambientColor = RalvoliaTheme.colors.ink.copy(alpha = 0.08f),
                spotColor = RalvoliaTheme.colors.ink.copy(alpha = 0.08f),
            ),
    ) {
        val source = DeviceCrop
        // Converts render pixels to canvas pixels; the 3350-pixel crop height maps to the full
        // canvas height.
        val scale = size.height / source.height
        val silhouette = silhouettePath(scale)
        clipPath(silhouette) {
            drawImage(
                deviceRender,
                srcOffset = IntOffset(source.left.toInt(), source.top.toInt()),
                srcSize = IntSize(source.width.toInt(), source.height.toInt()),
                dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                filterQuality = FilterQuality.High,
            )
            // The screen position is given in full-render pixels, so the crop origin is subtracted
            // first; for example, the left edge is (3219 - 2900) × scale.
            val left = (3_219f - source.left) * scale
            val top = (839f - source.top) * scale
            val screenSize = Size(1_514f * scale, 2_270f * scale)
            val screenClip = Path().apply { addRoundRect(RoundRect(left, top, left + screenSize.width, top + screenSize.height, CornerRadius(105f * scale))) }
            // The screen image is clipped by both the silhouette and this rounded screen
            // rectangle.
            clipPath(screenClip) {
                val crop = ScreenCrop
                drawImage(
                    image = screenContent,
                    srcOffset = IntOffset(crop.left.toInt(), crop.top.toInt()),
                    srcSize = IntSize(crop.width.toInt(), crop.height.toInt()),
                    dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                    dstSize = IntSize(screenSize.width.roundToInt(), screenSize.height.roundToInt()),
                    filterQuality = FilterQuality.High,
                )
            }
        }
    }
}

private fun silhouettePath(scale: Float): Path = Path().apply {
    // The main body spans (62, 55) to (2090, 3320) in crop pixels; the second, narrow rectangle
    // overlaps the body by 6 pixels and reaches x 2144.
    addRoundRect(RoundRect(62f * scale, 55f * scale, 2_090f * scale, 3_320f * scale, CornerRadius(350f * scale)))
    addRoundRect(RoundRect(2_084f * scale, 728f * scale, 2_144f * scale, 1_053f * scale, CornerRadius(14f * scale)))
}

/**
 * A fraction of 0 returns start and a fraction of 1 returns stop, with linear steps between.
 */
private fun lerp(start: Float, stop: Float, fraction: Float) = start + (stop - start) * fraction
