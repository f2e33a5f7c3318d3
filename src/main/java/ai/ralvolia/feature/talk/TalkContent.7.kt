package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.TalkDraft
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun TalkDraftRow(draft: TalkDraft, onChange: (TalkDraft) -> Unit) {
    val colors = RalvoliaTheme.colors
    Row(
        modifier = Modifier.padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .padding(top = 13.dp)
                .size(width = 19.dp, height = 21.dp),
            contentAlignment = Alignment.Center,
        ) {
            RalvoliaIcon(icon = icon(draft.kind), size = 16.dp, tint = colors.muted)
        }
        // The row keeps no state of its own. Each edit sends a whole new draft up, and the field
        // shows it only once the caller passes that draft back.
        Column(modifier = Modifier.weight(1f)) {
            // Changing the kind copies only the kind, so date, time and priority survive while
            // hidden and reappear if the user switches back.
            TalkKindMenu(kind = draft.kind, onKindChange = { onChange(draft.copy(kind = it)) })
            TalkPlainField(
                value = draft.title,
                onChange = { onChange(draft.copy(title = it)) },
                placeholder = stringResource(R.string.talk_field_title),
                style = TalkText.body,
            )
            when (draft.kind) {
                TalkDraft.Kind.Spark -> Unit
                // FlowRow wraps the fields onto a new line when the row is too narrow.
                TalkDraft.Kind.Todo -> FlowRow(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    TalkDateField(
                        value = draft.date,
                        onChange = { onChange(draft.copy(date = it)) },
                        placeholder = stringResource(R.string.talk_field_date_optional),
                        optional = true,
                    )
                    TalkPriorityMenu(
                        priority = draft.todoPriority,
                        onPriorityChange = { onChange(draft.copy(todoPriority = it)) },
                    )
                }
                TalkDraft.Kind.Schedule -> {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                        TalkDateField(
                            value = draft.date,
                            onChange = { onChange(draft.copy(date = it)) },
                            placeholder = stringResource(R.string.talk_field_date),
                            optional = false,
                        )
                        TalkTimeField(
                            value = draft.time,
                            onChange = { onChange(draft.copy(time = it)) },
                            placeholder = stringResource(R.string.talk_field_start_time),
                            optional = false,
                        )
                    }
                    // An empty time string means no time is set, so the note appears until a time
                    // is entered.
                    if (draft.time.isEmpty()) {
                        Text(
                            text = stringResource(R.string.talk_no_set_time),
                            color = colors.muted,
                            style = TalkText.footnote,
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    }
                }
            }
        }
    }
}
