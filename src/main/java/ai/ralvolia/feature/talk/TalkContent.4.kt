package ai.ralvolia.feature.talk

import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Listening region: a row of bars that animate while recording, plus a status line.
@Composable
private fun TalkListeningRegion(state: TalkUiState, levelOverride: Float?) {
    val colors = RalvoliaTheme.colors
    // With reduce motion on, bars stay at their base heights even while recording.
    val activeWave = state.isRecording && !state.reduceMotion
    val infinite = rememberInfiniteTransition(label = "talk-wave")
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(750, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "talk-wave-phase",
    )
    // Processing is checked first, so it wins when recording is also still true.
    val statusText = stringResource(
        when {
            state.processing -> R.string.talk_organizing
            state.isRecording -> R.string.talk_listening
            else -> R.string.talk_ready_to_listen
        }
    )
    // Bars and status text merge into one accessibility node that reads only the status text, so
    // it is not announced twice.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clearAndSetSemantics { contentDescription = statusText },
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            repeat(13) { index ->
                val base = 12 + (index * 7 % 23)
                // Base spans 12–34 and top 12–58 dp. For index 2, base is 26 and top is 46, so the
                // bar grows from 26 to 46. For index 3, top (16) is below base (33), so that bar
                // shrinks as the level rises.
                val top = 12 + (index * 17 % 47)
                // The animated phase is only read while the wave is active.
                val height = if (activeWave) base + (top - base) * (levelOverride ?: phase) else base.toFloat()
                // Bars 0, 3, 6, 9 and 12 get the stronger alpha.
                Box(
                    modifier = Modifier
                        .width(5.dp)
                        .height(height.dp)
                        .clip(CircleShape)
                        .background(colors.accent.copy(alpha = if (index % 3 == 0) 0.9f else 0.65f)),
                )
            }
        }
        Text(statusText, color = colors.muted, fontWeight = FontWeight.Medium, style = TalkText.callout)
    }
}

// Typing editor; requests focus whenever focusTyping changes to a positive value.
@Composable
private fun TalkTypingEditor(text: String, onChange: (String) -> Unit, focusTyping: Int) {
    val colors = RalvoliaTheme.colors
    val focus = remember { androidx.compose.ui.focus.FocusRequester() }
    // Keyed on focusTyping, so each new value asks for focus again. Zero or negative values never
    // do.
    LaunchedEffect(focusTyping) {
        // A failed focus request is swallowed and focus stays where it was.
        if (focusTyping > 0) runCatching { focus.requestFocus() }
    }
    // The top padding sits outside the clip and background, leaving a gap above the card. The 12
    // dp padding sits inside it.
    BasicTextField(
        value = text,
        onValueChange = onChange,
        textStyle = TalkText.body.copy(color = colors.ink),
        cursorBrush = SolidColor(colors.accent),
        modifier = Modifier
            .padding(top = 26.dp)
            .fillMaxSize()
            .clip(talkBubbleShape)
            .background(colors.card)
            .padding(12.dp)
            .focusRequester(focus),
    )
}
