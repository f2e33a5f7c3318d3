package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.TalkDraft
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.minimumTouchTarget
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Talk screen: header, notices, the active region (find, conversation, typing or listening)
// and the bottom buttons.
@Composable
fun TalkContent(
    state: TalkUiState,
    actions: TalkActions,
    modifier: Modifier = Modifier,
    focusTyping: Int = 0,
    wavePhase: Float? = null,
) {
    val colors = RalvoliaTheme.colors
    // Background comes before the insets padding, so the paper color also fills behind the system
    // bars. The 24dp padding is then added inside the safe area.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.paper)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TalkHeader(state = state, actions = actions)

        // The intro bubble shows only before any transcript exists and outside find mode.
        if (!state.finding && state.transcript == null) {
            TalkAssistantBubble(
                text = stringResource(R.string.talk_intro),
                modifier = Modifier.padding(top = 27.dp),
            )
        }

        // Sign-in and offline notices take precedence over the current error.
        val issue: Int? = when {
            // Only one notice shows. The order is sign-in, then offline, then the current error.
            !state.isAuthenticated -> R.string.talk_notice_sign_in
            // The offline notice is skipped while typing, so a typing error can still show when
            // offline.
            !state.isOnline && !state.isTyping -> R.string.talk_notice_offline
            state.error != null -> state.error.textRes()
            else -> null
        }
        if (issue != null) {
            Text(
                text = stringResource(issue),
                modifier = Modifier.padding(top = 16.dp),
                color = colors.muted,
                style = TalkText.subheadline,
            )
            // The settings link appears only when the microphone-off error is the notice being
            // shown. A sign-in or offline notice hides it even if the microphone is blocked.
            if (issue == R.string.talk_error_microphone_off && state.microphoneBlocked) {
                Text(
                    text = stringResource(R.string.talk_settings),
                    modifier = Modifier
                        .minimumTouchTarget()
                        .clickable(role = Role.Button, onClick = actions.onOpenSettings)
                        .padding(vertical = 12.dp),
                    color = colors.accent,
                    fontWeight = FontWeight.SemiBold,
                    style = TalkText.subheadline,
                )
            }
        }

        // Weight makes this region take all leftover height, which pushes the buttons to the
        // bottom.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Order decides which region shows when several flags are set. Find beats an existing
            // transcript, and a transcript beats typing. Listening is the fallback.
            when {
                state.finding -> TalkFindRegion(state, actions)
                state.transcript != null -> TalkConversation(state, actions)
                state.isTyping -> TalkTypingEditor(
                    text = state.typedText,
                    onTextChange = actions.onTypedTextChange,
                    focusTyping = focusTyping,
                )
                else -> TalkListeningRegion(state, wavePhase)
            }
        }

        // Find mode hides the bottom buttons.
        if (!state.finding) {
            TalkButtons(state, actions)
        }
    }
}

/**
 * As an expression, this when must cover every TalkError, so a new error fails to compile until it
 * gets a string.
 */
fun TalkError.textRes(): Int = when (this) {
    TalkError.MicrophoneOff -> R.string.talk_error_microphone_off
    TalkError.VoiceStartFailed -> R.string.talk_error_voice_start
    TalkError.VoiceFailed -> R.string.talk_error_voice_failed
    TalkError.AddFailed -> R.string.talk_error_add_failed
    TalkError.SaveEditFailed -> R.string.talk_error_save_edit
    TalkError.ScheduleReadOnly -> R.string.talk_error_schedule_read_only
    TalkError.EmptyTitle -> R.string.talk_error_empty_title
    TalkError.InvalidSchedule -> R.string.talk_error_invalid_schedule
    TalkError.InvalidDate -> R.string.talk_error_invalid_date
}

fun TalkDraft.Kind.titleRes(): Int = when (this) {
    TalkDraft.Kind.Todo -> R.string.talk_kind_todo
    TalkDraft.Kind.Schedule -> R.string.talk_kind_schedule
    TalkDraft.Kind.Spark -> R.string.talk_kind_spark
}

/**
 * Sorts reuse the draft-kind titles, so each sort label matches its kind.
 */
private fun TalkSort.titleRes(): Int = when (this) {
    TalkSort.Todo -> R.string.talk_kind_todo
    TalkSort.Schedule -> R.string.talk_kind_schedule
    TalkSort.Spark -> R.string.talk_kind_spark
}

private fun TalkDraft.Kind.icon(): Int = when (this) {
    TalkDraft.Kind.Todo -> RalvoliaIcons.actionCheck
    TalkDraft.Kind.Schedule -> RalvoliaIcons.actionClock
    TalkDraft.Kind.Spark -> RalvoliaIcons.categoryIdea
}
