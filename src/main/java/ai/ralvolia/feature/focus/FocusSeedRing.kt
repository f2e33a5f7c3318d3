/*
 * Draws a twelve-seed focus dial with a leaf at its centre, and turns minutes and remaining
 * seconds into seed counts. FocusSeedRing has two modes. While selecting, each seed is a button
 * worth five more minutes, and the chosen count is tinted and shown with an outline and a blurred
 * glow. Otherwise the seeds show progress, and wilt dims them. Every seed, glow and button uses
 * the same placement rule: angle = (index + 1) × 30°, measured clockwise from the top.
 */
package ai.ralvolia.feature.focus

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Twelve seeds at 30° steps make a full circle; each seed stands for five minutes, so the dial
 * tops out at 60.
 */
private const val SeedCount = 12

@Composable
fun FocusSeedRing(
    ringSize: Dp,
    selectedMinutes: Int,
    isSelecting: Boolean,
    hintGlow: Float,
    selectedSeedCount: Int,
    earnedSeedCount: Int,
    isPaused: Boolean,
    wilt: Float,
    reduceMotion: Boolean,
    enabled: Boolean,
    onSelectMinutes: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Seeds, the hint glow and the buttons all sit on this radius; because the Box centres its
    // children, their offsets are measured from the ring centre.
    val orbitRadius = ringSize * 0.37f
    Box(modifier = modifier.size(ringSize), contentAlignment = Alignment.Center) {
        // The leaf uses its active drawable only outside selection, and it swings only when motion
        // is allowed and the session isn't paused.
        FocusSessionLeaf(isActive = !isSelecting, swings = !reduceMotion && !isPaused, wilt = wilt, modifier = Modifier.offset(x = if (isSelecting) 7.dp else 3.dp, y = if (isSelecting) 5.dp else (-1).dp).size(width = ringSize * 0.405f, height = ringSize * 0.49f))
        // Above 60 minutes no seed matches the choice, so both the glow and the outline are
        // hidden.
        val showHint = isSelecting && selectedMinutes <= 60
        if (showHint && hintGlow > 0f) {
            // This is the angle of seed index selectedSeedCount − 1; for 25 minutes, 5 seeds put
            // the glow at 150°.
            val angle = (selectedSeedCount - 1) * 30f + 30f
            val rad = angle.toDouble() * PI / 180.0
            // The canvas is the glow seed's size plus 12dp, so the 5dp blur has a 6dp margin on
            // each side. The glow seed is drawn larger than the ring's seeds, hintGlow sets its
            // alpha, and the layer rotation lines it up with the seed beneath.
            Canvas(Modifier.offset(x = orbitRadius * sin(rad).toFloat(), y = -orbitRadius * cos(rad).toFloat()).size(width = ringSize * 0.068f + 12.dp, height = ringSize * 0.1f + 12.dp).graphicsLayer { rotationZ = angle; alpha = hintGlow }.blur(5.dp)) {
                drawSeed(Offset(size.width / 2f, size.height / 2f), Size(size.width - 12.dp.toPx(), size.height - 12.dp.toPx()), FocusStyle.glow.copy(alpha = 0.85f))
            }
        }
        // There is one animated tint per seed, created in a fixed-count loop so each state keeps
        // its slot across recompositions. Seeds below selectedSeedCount ease to the full seed
        // colour in 180 ms.
        val seedTints = List(SeedCount) { i -> animateColorAsState(if (i < selectedSeedCount) FocusStyle.seed else FocusStyle.seedSoft, tween(180, easing = LinearOutSlowInEasing), label = "seed$i").value }
        Canvas(Modifier.fillMaxSize()) {
            // Seed size scales with the canvas, which fills the ring box.
            val base = Size(size.width * 0.044f, size.height * 0.069f)
            val radius = orbitRadius.toPx()
            repeat(SeedCount) { i ->
                val angle = i * 30f + 30f
                val rad = angle.toDouble() * PI / 180.0
                // x adds sin and y subtracts cos, so 0° is straight up and angles grow clockwise;
                // index 2, at 90°, sits on the right.
                val center = Offset(size.width / 2f + (sin(rad) * radius).toFloat(), size.height / 2f - (cos(rad) * radius).toFloat())
                // Rotating each seed about its own centre turns its pointed end toward the ring
                // centre.
                rotate(degrees = angle, pivot = center) {
                    // Outside selection, seeds below earnedSeedCount are filled. The rest below
                    // selectedSeedCount get a 1.3dp outline, and the remainder get a 1dp soft
                    // outline. Their alpha, 1 − 0.76 × wilt, falls to 0.24 when wilt is 1.
                    if (isSelecting) {
                        drawSeed(center, base, seedTints[i])
                        // Only the last chosen seed gets this outline, drawn 5dp larger so it
                        // rings the filled seed.
                        if (showHint && selectedSeedCount == i + 1) {
                            val grow = 5.dp.toPx()
                            drawSeed(
                                center = center,
                                size = Size(base.width + grow, base.height + grow),
                                color = FocusStyle.leaf.copy(alpha = 0.72f),
                                stroke = Stroke(width = 1.3.dp.toPx()),
                            )
                        }
                    } else if (i < earnedSeedCount) drawSeed(center, base, FocusStyle.seed, alpha = 1f - .76f * wilt)
                    else if (i < selectedSeedCount) drawSeed(center, base, FocusStyle.seed.copy(alpha = 0.85f), Stroke(1.3.dp.toPx()), 1f - .76f * wilt)
                    else drawSeed(center, base, FocusStyle.seedSoft.copy(alpha = .85f), Stroke(1.dp.toPx()), 1f - .76f * wilt)
                }
            }
        }
        // The quarter labels sit at 0.49 of the ring size, just outside the seed orbit. They carry
        // no semantics because the seed buttons already describe each choice.
        if (isSelecting) {
            (1..4).forEach { quarter -> Text((quarter * 15).toString(), style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold), color = FocusStyle.ink.copy(alpha = 0.61f), modifier = Modifier.offset(x = ringSize * .49f * sin(quarter * 90 * PI / 180).toFloat(), y = -ringSize * .49f * cos(quarter * 90 * PI / 180).toFloat()).clearAndSetSemantics { }) }
            // Index 0 is 5 minutes at 30°, and index 11 is 60 minutes at the top. Each 48dp box
            // draws nothing; its semantics give the spoken label and mark the box whose minutes
            // equal selectedMinutes as selected.
            repeat(SeedCount) { index -> val minutes = (index + 1) * 5; val label = stringResource(R.string.focus_seed_minutes, minutes); val hint = stringResource(R.string.focus_seed_hint); val rad = (index * 30 + 30) * PI / 180; val interaction = remember { MutableInteractionSource() }; Box(Modifier.offset(x = orbitRadius * sin(rad).toFloat(), y = -orbitRadius * cos(rad).toFloat()).size(48.dp).clickable(interactionSource = interaction, indication = null, enabled = enabled, onClickLabel = hint, role = Role.Button) { onSelectMinutes(minutes) }.semantics(mergeDescendants = false) { contentDescription = label; selected = selectedMinutes == minutes; role = Role.Button }) }
        }
    }
}

@Composable
private fun FocusSessionLeaf(isActive: Boolean, swings: Boolean, wilt: Float, modifier: Modifier) {
    val animation = rememberInfiniteTransition(label = "leaf")
    // Swings between −1.5° and 1.5° over 3.6 s each way, reversing forever.
    val swing by animation.animateFloat(-1.5f, 1.5f, infiniteRepeatable(tween(3600, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "leafSwing")
    // With wilt 0 the leaf keeps its colour; with wilt 1 it keeps only 22% of its saturation.
    val tint = lerp(FocusStyle.leaf, FocusStyle.leaf.saturated(.22f), wilt)
    // The leaf pivots near its lower-left corner. It adds up to 16° of droop to the swing and
    // fades to 0.48 alpha as wilt reaches 1.
    Image(painterResource(if (isActive) R.drawable.focus_leaf_active else R.drawable.focus_leaf_resting), null, modifier.graphicsLayer { transformOrigin = TransformOrigin(.16f, .94f); rotationZ = (if (swings) swing else 0f) + 16f * wilt; alpha = 1f - wilt * .52f }, colorFilter = ColorFilter.tint(tint))
}

// Blends each channel toward the color's luminance; amount 1 keeps the color, 0 makes it grey.
fun Color.saturated(amount: Float): Color {
    // Uses the Rec. 709 luma weights.
    val luminance = red * 0.2126f + green * 0.7152f + blue * 0.0722f
    return Color(luminance + (red - luminance) * amount, luminance + (green - luminance) * amount, luminance + (blue - luminance) * amount, alpha)
}

private fun DrawScope.drawSeed(center: Offset, size: Size, color: Color, stroke: Stroke? = null, alpha: Float = 1f) {
    val path = seedPath(size); val left = center.x - size.width / 2f; val top = center.y - size.height / 2f
    // seedPath is built at the origin, so the transform is shifted to centre the path's box on
    // center, and a null stroke means the seed is filled. The finally block undoes the shift even
    // if drawing throws, so later draws in this scope aren't displaced.
    drawContext.transform.translate(left, top)
    try { drawPath(path, color, alpha, stroke ?: Fill) } finally { drawContext.transform.translate(-left, -top) }
}

/**
 * Builds a teardrop in a w×h box: pointed at the bottom centre, widest at 37% of the height, round
 * at the top and mirrored left to right.
 */
fun seedPath(size: Size): Path = Path().apply {
    val w = size.width; val h = size.height
    moveTo(w / 2f, h); cubicTo(.21f * w, .78f * h, 0f, .61f * h, 0f, .37f * h)
    cubicTo(0f, .1f * h, .21f * w, 0f, w / 2f, 0f)
    cubicTo(.79f * w, 0f, w, .1f * h, w, .37f * h)
    cubicTo(w, .61f * h, .79f * w, .78f * h, w / 2f, h); close()
}

/**
 * Rounds to the nearest five-minute seed and keeps between 1 and 12: 12 → 2.4 → 2, 13 → 2.6 → 3, 0
 * → 1, 90 → 18 → 12.
 */
fun selectedSeedCount(selectedMinutes: Int): Int = selectedMinutes.toDouble().div(5).roundHalfAwayFromZero().coerceIn(1, SeedCount)
/**
 * Takes the floor of the elapsed share times the seed count. total is at least 1, so there is no
 * division by zero, and elapsed stays in 0..total. For 25 minutes with 900 s left: 600 / 1500 × 5
 * = 2 seeds. For 90 minutes, each of the 12 seeds covers 450 s.
 */
fun earnedSeedCount(selectedMinutes: Int, secondsRemaining: Int): Int { val total = (selectedMinutes * 60).coerceAtLeast(1); val elapsed = (total - secondsRemaining).coerceIn(0, total); val seeds = selectedSeedCount(selectedMinutes); return minOf(seeds, (elapsed.toDouble() / total * seeds).toInt()) }
private fun Double.roundHalfAwayFromZero(): Int = roundToInt()
