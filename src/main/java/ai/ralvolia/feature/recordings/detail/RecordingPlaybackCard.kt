/*
 * Renders a recording's playback card: a time row with a seekable slider, then the skip,
 * play/pause, silence and speed controls, then status captions. PlaybackCard works out a duration
 * and a shared enabled flag from PlaybackUiState and the transcript, passes them down, and holds
 * no playback state of its own. Button presses reach the caller through RecordingDetailActions,
 * and slider input reaches it through onScrub and onScrubFinished. While the caller holds a
 * scrubPositionMs, that value replaces the player position in the elapsed label and the slider.
 * PositionSlider turns taps, drags and accessibility progress requests into onScrub calls, each
 * series closed by onScrubFinished.
 */
package ai.ralvolia.feature.recordings.detail

import ai.ralvolia.audio.AudioPlayer
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.feature.recordings.R
import ai.ralvolia.network.models.TranscriptResponse
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

/** Playback card: scrub row on top, then the skip/play/jump/speed controls (silence skipping
 *  is shown, but disabled). */
@Composable
fun PlaybackCard(
    transcript: TranscriptResponse,
    playback: PlaybackUiState,
    isOnline: Boolean,
    scrubPositionMs: Long?,
    onScrub: (Long) -> Unit,
    onScrubFinished: () -> Unit,
    actions: RecordingDetailActions,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    // The player's duration wins when it is positive. Otherwise the transcript's seconds are
    // clamped to zero or more and turned into milliseconds, so durationMs is never negative. For
    // example, a player duration of 0 and durationSeconds of 92.5 give 92500; a null
    // durationSeconds gives 0.
    val durationMs = if (playback.durationMs > 0) playback.durationMs else ((transcript.durationSeconds ?: 0.0).coerceAtLeast(0.0) * 1000).toLong()
    // Controls are off while preparing, and also when offline with nothing loaded. Audio that is
    // already loaded stays playable offline: isLoaded true with isOnline false gives true.
    val controlsEnabled = !playback.isPreparing && (playback.isLoaded || isOnline)

    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(colors.card).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The scrub position comes first, so during a drag the label follows the finger rather
            // than the player.
            Text(
                DetailFormat.elapsedMs(scrubPositionMs ?: playback.positionMs),
                Modifier.widthIn(min = 43.dp),
                color = colors.muted,
                style = DetailTextStyles.footnote.copy(fontFeatureSettings = "tnum"),
            )
            // Clamping keeps a player position beyond the duration from running past the end of
            // the track. A zero duration disables the slider even when the other controls are on.
            PositionSlider(
                positionMs = (scrubPositionMs ?: playback.positionMs).coerceIn(0, durationMs),
                durationMs = durationMs,
                enabled = durationMs > 0 && controlsEnabled,
                onScrub = onScrub,
                onScrubFinished = onScrubFinished,
                modifier = Modifier.weight(1f),
            )
            Text(
                DetailFormat.elapsedMs(durationMs),
                Modifier.widthIn(min = 43.dp),
                color = colors.muted,
                style = DetailTextStyles.footnote.copy(fontFeatureSettings = "tnum"),
                textAlign = TextAlign.End,
            )
        }
        // Two arrangements of the same controls are given as the wide and narrow alternatives: a
        // single five-item row, or jump/play/jump above silence/speed.
        ViewThatFits(wide = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // SilenceControl takes no callback and no enabled flag, so it is shown disabled in
                // both layouts.
                SilenceControl()
                Spacer(Modifier.weight(1f))
                // Skipping back uses the same interval as skipping forward, negated.
                JumpButton(false, controlsEnabled) { actions.onSkip(-AudioPlayer.SKIP_INTERVAL_MS) }
                Spacer(Modifier.weight(1f))
                PlayPauseButton(playback, controlsEnabled, actions.onTogglePlayback)
                Spacer(Modifier.weight(1f))
                JumpButton(true, controlsEnabled) { actions.onSkip(AudioPlayer.SKIP_INTERVAL_MS) }
                Spacer(Modifier.weight(1f))
                // SpeedButton gets no enabled flag, so the rate can still be cycled while
                // preparing or offline.
                SpeedButton(playback.playbackRate, actions.onCycleRate)
            }
        }, narrow = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    JumpButton(false, controlsEnabled) { actions.onSkip(-AudioPlayer.SKIP_INTERVAL_MS) }
                    Spacer(Modifier.weight(1f))
                    PlayPauseButton(playback, controlsEnabled, actions.onTogglePlayback)
                    Spacer(Modifier.weight(1f))
                    JumpButton(true, controlsEnabled) { actions.onSkip(AudioPlayer.SKIP_INTERVAL_MS) }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    SilenceControl()
                    Spacer(Modifier.weight(1f))
                    SpeedButton(playback.playbackRate, actions.onCycleRate)
                }
            }
        })
        // This caption is shown whatever the playback state.
        Text(stringResource(R.string.recordings_detail_playback_silence_unavailable), color = colors.muted, style = DetailTextStyles.caption)
        // Shown only when the state reports the audio as unavailable, in the danger colour, under
        // the other captions.
        if (playback.audioUnavailable)
            Text(stringResource(R.string.recordings_detail_playback_unavailable), color = colors.danger, style = DetailTextStyles.footnote)
    }
}

/** Tap- and drag-to-seek slider, exposed to accessibility as an adjustable progress bar. */
@Composable
private fun PositionSlider(
    positionMs: Long,
    durationMs: Long,
    enabled: Boolean,
    onScrub: (Long) -> Unit,
    onScrubFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    // The 1000 ms floor keeps the accessibility range and the fill fraction from dividing by zero.
    // A zero duration gives a total of 1000 and a fraction of 0.
    val total = max(durationMs, 1000)
    val description = stringResource(R.string.recordings_detail_playback_position)
    val label = DetailFormat.elapsedMs(positionMs)
    // The pointerInput blocks are keyed only on enabled and are not restarted on recomposition.
    // Reading these updated states lets running gesture detectors see the latest callbacks and
    // total.
    val scrub by rememberUpdatedState(onScrub)
    val finished by rememberUpdatedState(onScrubFinished)
    val currentTotal by rememberUpdatedState(total)
    // The thumb diameter also sets the inset used by positionAt and by the drawing. With a width
    // of 318 px and an 18 px thumb, the usable span is 300 px: x = 159 maps to (159 − 9) / 300 =
    // 0.5 of the total, and x ≤ 9 clamps to 0.
    val thumbSize = 18.dp

    // Maps an x coordinate to a position, keeping the thumb's half-width at both ends.
    fun positionAt(x: Float, width: Int, thumbPx: Float): Long =
        (((x - thumbPx / 2f) / (width - thumbPx).coerceAtLeast(1f)).coerceIn(0f, 1f) * currentTotal).toLong()

    Box(
        modifier
            .height(48.dp)
            .semantics {
                contentDescription = description
                stateDescription = label
                progressBarRangeInfo = ProgressBarRangeInfo(positionMs.toFloat(), 0f..total.toFloat())
                // The accessibility target is clamped to 0..total and then applied as one scrub
                // followed by finished, so no drag series is left open. Returning true reports
                // that the request was handled. When disabled, the node is marked disabled and has
                // no set-progress action.
                if (enabled) setProgress { target -> scrub(target.toLong().coerceIn(0, currentTotal)); finished(); true } else disabled()
            }
            .pointerInput(enabled) {
                // Because the key is enabled, the block restarts when enabled changes. A disabled
                // slider returns at once and installs no detector.
                if (!enabled) return@pointerInput
                // A tap seeks and finishes in one step.
                detectTapGestures { scrub(positionAt(it.x, size.width, thumbSize.toPx())); finished() }
            }
            .pointerInput(enabled) {
                if (!enabled) return@pointerInput
                // A drag scrubs to the touch point at its start and again on every move, and it
                // always ends with finished, even when cancelled. Each move is consumed so it
                // counts as handled.
                detectHorizontalDragGestures(
                    onDragStart = { scrub(positionAt(it.x, size.width, thumbSize.toPx())) },
                    onDragEnd = { finished() },
                    onDragCancel = { finished() },
                ) { change, _ -> change.consume(); scrub(positionAt(change.position.x, size.width, thumbSize.toPx())) }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The fraction uses the floored total, so it stays at 0 rather than becoming NaN when the
        // duration is 0.
        val fraction = (positionMs.toFloat() / total).coerceIn(0f, 1f)
        Canvas(Modifier.fillMaxWidth().height(thumbSize)) {
            val thumbPx = thumbSize.toPx()
            // The thumb centre travels over this span. Offsetting the track by half a thumb keeps
            // the thumb inside the canvas at both ends.
            val drag = size.width - thumbPx
            val trackHeight = 4.dp.toPx()
            val top = (size.height - trackHeight) / 2f
            drawRoundRect(
                color = colors.border,
                topLeft = Offset(thumbPx / 2f, top),
                size = Size(drag, trackHeight),
                cornerRadius = CornerRadius(trackHeight / 2f),
            )
            // The filled part runs from the track start to the thumb centre. It uses a dimmed
            // muted colour when disabled.
            drawRoundRect(
                color = if (enabled) colors.accent else colors.muted.copy(alpha = 0.5f),
                topLeft = Offset(thumbPx / 2f, top),
                size = Size(drag * fraction, trackHeight),
                cornerRadius = CornerRadius(trackHeight / 2f),
            )
            val center = Offset(thumbPx / 2f + drag * fraction, size.height / 2f)
            // A faint shadow, slightly larger than the thumb and shifted down, is drawn before the
            // thumb so the thumb covers most of it.
            drawCircle(Color.Black.copy(alpha = 0.12f), radius = thumbPx / 2f + 0.75.dp.toPx(), center = center + Offset(0f, 0.75.dp.toPx()))
            drawCircle(if (enabled) Color.White else colors.surfaceStrong, radius = thumbPx / 2f, center = center)
        }
    }
}

/**
 * Shows the silence-skipping entry as an icon with a label. It has no click handler and is always
 * reported as disabled, and it shares its state text with the card's caption.
 */
@Composable
private fun SilenceControl() {
    val colors = RalvoliaTheme.colors
    val description = stringResource(R.string.recordings_detail_playback_skip_silence)
    val stateText = stringResource(R.string.recordings_detail_playback_silence_unavailable)
    // Merging descendants makes the icon and label read as one disabled element carrying the
    // description and state.
    Column(
        Modifier
            .defaultMinSize(minWidth = 80.dp, minHeight = 60.dp)
            .semantics(mergeDescendants = true) { contentDescription = description; stateDescription = stateText; disabled() },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
    ) {
        Box(Modifier.size(width = 44.dp, height = 34.dp), contentAlignment = Alignment.Center) {
            Icon(painterResource(RalvoliaIcons.actionWaveform), null, Modifier.size(22.dp), colors.muted)
        }
        Text(description, color = colors.muted, style = DetailTextStyles.caption2, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
    }
}

/**
 * A fixed 48 dp skip button. The forward flag picks both the spoken description and whether the
 * shared icon is mirrored.
 */
@Composable
private fun JumpButton(forward: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val colors = RalvoliaTheme.colors
    val description = stringResource(
        if (forward) R.string.recordings_detail_playback_forward15 else R.string.recordings_detail_playback_back15,
    )
    Box(
        Modifier
            .size(48.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // Forward reuses the replay icon, mirrored horizontally.
        Icon(DetailIcons.replay, null,
            Modifier.size(30.dp).graphicsLayer { scaleX = if (forward) -1f else 1f }, colors.muted)
        Text("15", Modifier.padding(top = 3.dp), color = colors.muted, fontWeight = FontWeight.Bold, fontSize = 8.sp)
    }
}

/**
 * The main 60 dp round button. Its label, its icon and its spinner all come from PlaybackUiState.
 */
@Composable
private fun PlayPauseButton(playback: PlaybackUiState, enabled: Boolean, onClick: () -> Unit) {
    val colors = RalvoliaTheme.colors
    val description = stringResource(
        when { playback.isPreparing -> R.string.recordings_detail_playback_loading; playback.isPlaying -> R.string.recordings_detail_playback_pause; else -> R.string.recordings_detail_playback_play },
    )
    // The spinner shows while preparing, or while buffering during playback. Buffering while
    // paused still shows the play icon.
    val busy = playback.isPreparing || (playback.isPlaying && playback.isBuffering)
    Box(
        Modifier
            .size(60.dp)
            .clip(CircleShape)
            .background(colors.accent.copy(alpha = if (enabled) 1f else 0.5f))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The play icon gets a 2 dp start padding that the pause icon does not.
        if (busy) CircularProgressIndicator(Modifier.size(22.dp), Color.White, strokeWidth = 2.dp)
        else Icon(if (playback.isPlaying) DetailIcons.pause else DetailIcons.play, null,
            Modifier.size(26.dp).padding(start = if (playback.isPlaying) 0.dp else 2.dp), Color.White)
    }
}

/**
 * Shows the current rate as text and cycles it on click, with no disabled state. The text is
 * formatted again only when the rate changes.
 */
@Composable
private fun SpeedButton(rate: Float, onClick: () -> Unit) {
    val colors = RalvoliaTheme.colors
    val description = stringResource(R.string.recordings_detail_playback_speed)
    // The formatted rate is both the visible text and the accessibility state description.
    val state = remember(rate) { DetailFormat.rate(rate) }
    Box(
        Modifier
            .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description; stateDescription = state },
        contentAlignment = Alignment.Center,
    ) { Text(state, color = colors.muted, style = DetailTextStyles.body, fontWeight = FontWeight.Medium) }
}
