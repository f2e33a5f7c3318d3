package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietCardEmphasis
import ai.ralvolia.feature.recordings.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun EmptyState(
    searchText: String,
    hasAnyRecordings: Boolean,
    onClearSearch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    // A search of only whitespace counts as no search, so the user sees the empty-archive or
    // first-run card rather than a "no results" message.
    if (searchText.isNotBlank()) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.recordings_list_search_no_results),
                color = colors.muted,
                style = SystemBody,
            )
            // The clickable area includes the 13 dp vertical padding because padding comes after
            // clickable. At font scale 1, the 21 sp line plus 26 dp of padding gives about 47 dp.
            // heightIn keeps the touch target at the layout minimum even if this comes out
            // smaller.
            Text(
                text = stringResource(R.string.recordings_list_search_clear),
                color = colors.accent,
                style = Callout,
                modifier = Modifier
                    .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                    .clickable(role = Role.Button, onClick = onClearSearch)
                    .padding(vertical = 13.dp),
            )
        }
        // Returning here keeps the card below from also showing during a search.
        return
    }

    // hasAnyRecordings only chooses the message. It is read only when no search is active.
    QuietCard(modifier = modifier, emphasis = QuietCardEmphasis.Strong) {
        Text(
            text = stringResource(
                if (hasAnyRecordings) {
                    R.string.recordings_list_empty_archive
                } else {
                    R.string.recordings_list_empty_first_run
                },
            ),
            color = colors.muted,
            style = SystemBody,
        )
    }
}

@Composable
fun LoadingRecordings(modifier: Modifier = Modifier) {
    val scheme = RalvoliaTheme.colors
    QuietCard(modifier = modifier) {
        Row(
            modifier = Modifier.heightIn(min = RalvoliaControlHeight.prominent),
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = scheme.contentSecondary,
                strokeWidth = 2.dp,
            )
            Text(
                text = stringResource(R.string.recordings_list_loading),
                color = scheme.contentSecondary,
                style = RalvoliaTextStyles.body,
            )
        }
    }
}

/**
 * These styles are used only in this file.
 */
private val Callout = TextStyle(
    fontSize = 16.sp,
    lineHeight = 21.sp,
)

private val SystemBody = TextStyle(
    fontSize = 17.sp,
    lineHeight = 22.sp,
)
