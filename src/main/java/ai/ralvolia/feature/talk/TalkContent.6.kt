package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.TalkDraft
import ai.ralvolia.appcore.TalkDrafts
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Review panel that lists drafts under a summary line, each followed by a hairline.
@Composable
private fun TalkDraftReview(drafts: List<TalkDraft>, onChange: (TalkDraft) -> Unit) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card.copy(alpha = 0.8f), talkBubbleShape)
            .padding(17.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(foundSummary(drafts), color = colors.ink, style = TalkText.callout, fontWeight = FontWeight.Medium)
        Text(stringResource(R.string.talk_review_before_adding), color = colors.muted, style = TalkText.footnote)
        // The header divider is drawn at 0.16 alpha, a little stronger than the 0.12 between rows.
        TalkHairline(0.16f)
        drafts.forEach { draft ->
            TalkDraftRow(draft, onChange)
            TalkHairline(0.12f)
        }
    }
}

// Builds "<found> <n> <kind> · <n> <kind> ..." from the per-kind draft counts.
@Composable
private fun foundSummary(drafts: List<TalkDraft>): String {
    // The map lambda is inline, so it can call stringResource inside this composable. Parts follow
    // the order returned by TalkDrafts.counts; for example, two of one kind and one of another
    // give "2 <title> · 1 <title>".
    val parts = TalkDrafts.counts(drafts).map { "${it.count} ${stringResource(titleRes(it.kind))}" }
    // With no drafts, parts is empty and the result is the found text plus a trailing space.
    return stringResource(R.string.talk_found) + " " + parts.joinToString(" · ")
}
