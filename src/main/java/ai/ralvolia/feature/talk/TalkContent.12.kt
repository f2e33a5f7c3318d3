package ai.ralvolia.feature.talk

import ai.ralvolia.designsystem.RalvoliaIcons
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Button row of the talk screen: which capsule buttons appear, and their labels and
// enabled states, depending on the current transcript, drafts, answer and typing state.
@Composable
private fun TalkButtons(state: TalkUiState, actions: TalkActions) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val primaryLabel = when (state.primaryLabel) {
            TalkPrimaryLabel.Organizing -> R.string.talk_organizing
            TalkPrimaryLabel.Add -> R.string.talk_add
            TalkPrimaryLabel.AddAll -> R.string.talk_add_all
            TalkPrimaryLabel.Send -> R.string.talk_send
            TalkPrimaryLabel.Done -> R.string.talk_done
        }
        val primaryText = stringResource(primaryLabel)
        // A transcript with drafts shows only the primary button; a transcript without drafts
        // offers typing or restarting; no transcript yet shows the input toggle and the primary
        // button.
        if (state.transcript != null && state.drafts.isNotEmpty()) {
            TalkCapsuleButton(
                label = primaryText,
                onClick = actions.onPrimary,
                primary = true,
                enabled = !state.processing && state.isAuthenticated,
            )
        } else if (state.transcript != null) {
            // Unlike the primary button, this one does not require authentication.
            TalkCapsuleButton(
                label = stringResource(R.string.talk_type),
                onClick = actions.onTypeInstead,
                primary = false,
                enabled = !state.processing,
                leading = R.drawable.talk_ic_text_cursor,
            )
            // Processing takes priority over the answer check, so this reads as organizing even
            // when an answer exists.
            TalkCapsuleButton(
                label = stringResource(
                    if (state.processing) R.string.talk_organizing
                    else if (state.answer == null) R.string.talk_retry
                    else R.string.talk_ask_another,
                ),
                onClick = actions.onRestart,
                primary = true,
                enabled = !state.processing,
            )
        } else {
            // The label and icon name the mode the toggle switches to, not the current one.
            TalkCapsuleButton(
                label = stringResource(if (state.isTyping) R.string.talk_voice else R.string.talk_type),
                onClick = actions.onToggleTyping,
                primary = false,
                leading = if (state.isTyping) RalvoliaIcons.actionWaveform else R.drawable.talk_ic_text_cursor,
            )
            // While typing, blank text keeps the primary button disabled; in voice mode, text is
            // not checked.
            TalkCapsuleButton(
                label = primaryText,
                onClick = actions.onPrimary,
                primary = true,
                enabled = !state.processing &&
                    state.isAuthenticated &&
                    (!state.isTyping || state.typedText.isNotBlank()),
            )
        }
    }
}
