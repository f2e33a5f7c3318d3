package ai.ralvolia.feature.talk

import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The conversation screen: the user's transcript, then the organizing state,
// an answer, an assistant reply or the drafts with a retry control.
@Composable
private fun TalkConversation(
    state: TalkUiState,
    actions: TalkActions,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        val transcript = state.transcript
        // A null or empty transcript shows no user bubble.
        if (!transcript.isNullOrEmpty()) {
            val youSaid = stringResource(R.string.talk_you_said, transcript)
            // Merged semantics let screen readers announce the prefixed "you said" text instead of
            // the bare transcript.
            TalkUserBubble(
                text = transcript,
                modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = youSaid },
            )
        }
        // Copied to a local so the when below can smart-cast it to each reply type.
        val reply = state.reply
        // Branch order sets priority: an answer outranks a reply, and a reply outranks drafts, so
        // only one of these shows at a time.
        when {
            // The organizing notice shows only while processing and before any result has arrived.
            state.processing && state.drafts.isEmpty() && reply == null && state.answer == null ->
                Text(
                    text = stringResource(R.string.talk_organizing),
                    style = TalkText.callout,
                    color = colors.muted,
                )
            state.answer != null -> {
                // A question was answered: show the answer, with any drafts below it.
                AskAnswerCard(answer = state.answer, onOpenRecording = actions.onOpenRecording)
                if (state.drafts.isNotEmpty()) {
                    TalkDraftReview(state.drafts, actions.onDraftChange)
                }
            }
            reply != null -> {
                // The assistant replies in text instead of drafts.
                val text =
                    when (reply) {
                        is TalkReply.Server -> reply.text
                        TalkReply.NoItem -> stringResource(R.string.talk_reply_no_item)
                        TalkReply.ActionsUnsupported -> stringResource(R.string.talk_reply_actions_unsupported)
                    }
                TalkAssistantBubble(text = text)
            }
            state.drafts.isNotEmpty() -> {
                TalkDraftReview(state.drafts, actions.onDraftChange)
                // Retry is disabled and dimmed to 0.45 alpha while processing, so a restart cannot
                // start during a run.
                Box(
                    modifier =
                        Modifier
                            .heightIn(min = 48.dp)
                            .clickable(
                                enabled = !state.processing,
                                role = Role.Button,
                                onClick = actions.onRestart,
                            ).alpha(if (state.processing) 0.45f else 1f),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        text = stringResource(R.string.talk_retry),
                        color = colors.ink,
                        style = TalkText.subheadline,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
