package ai.ralvolia.feature.recordings.list

import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.feature.recordings.R
import ai.ralvolia.network.models.RecordingListItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Callout = TextStyle(fontSize = 16.sp, lineHeight = 21.sp)
private val Footnote = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
private val Caption2 = TextStyle(fontSize = 11.sp, lineHeight = 13.sp)
private val SystemBody = TextStyle(fontSize = 17.sp, lineHeight = 22.sp)

@Composable
fun RecordingsListContent(
    state: RecordingsListUiState,
    actions: RecordingsListActions,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    val untitled = stringResource(R.string.recordings_list_untitled)
    val usesGlobalShell = state.usesGlobalShell
    // Filtering gets the same untitled label that FilterBar receives.
    val displayedRecordings = state.filtered(state.displayedRecordings, untitled)

    PullToRefreshBox(
        isRefreshing = state.isRefreshing,
        onRefresh = actions.onRefresh,
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = RalvoliaLayout.pageHorizontalInset),
        ) {
            if (!usesGlobalShell) {
                item(key = "header") {
                    RecordingsHeader(
                        state = state,
                        actions = actions,
                        modifier = Modifier.padding(
                            top = RalvoliaLayout.pageTopInset,
                            bottom = RalvoliaSpacing.lg,
                        ),
                    )
                }
            }

            item(key = "filter") {
                FilterBar(
                    state = state,
                    actions = actions,
                    untitled = untitled,
                    modifier = Modifier.padding(
                        top = if (usesGlobalShell) 8.dp else 0.dp,
                        bottom = if (usesGlobalShell) 8.dp else RalvoliaSpacing.lg,
                    ),
                )
            }

            // Artwork shows only outside the global shell and not under the ManualRequired filter.
            if (!usesGlobalShell && state.filter != RecordingsFilter.ManualRequired) {
                item(key = "artwork") {
                    RecordingsArtwork()
                }
            }

            // Inline notice when loading failed: an error with nothing cached, a warning otherwise.
            if (state.hasError) {
                // The notice sits above the loading, empty or list content rather than replacing
                // it, so cached rows stay visible.
                item(key = "error") {
                    val message = stringResource(
                        if (state.recordings.isEmpty()) R.string.recordings_list_error_initial
                        else R.string.recordings_list_error_cached,
                    )
                    InlineNotice(
                        text = message,
                        tone = if (state.recordings.isEmpty()) NoticeTone.Error else NoticeTone.Warning,
                        modifier = Modifier.padding(bottom = RalvoliaSpacing.lg),
                        onRetry = actions.onRetry,
                    )
                }
            }

            when {
                // Initial load with nothing cached.
                state.isLoading && state.recordings.isEmpty() -> {
                    // This branch comes before the empty check so that a first load shows the
                    // loading row rather than the empty state.
                    item(key = "loading") { RecordingsLoading() }
                }
                // Filter / search produced nothing to show.
                displayedRecordings.isEmpty() -> {
                    // hasAnyRecordings tells apart "the filter or search hid everything" from
                    // "there are no recordings at all"; clearing search resets the text to empty.
                    item(key = "empty") {
                        EmptyState(
                            searchText = state.searchText,
                            hasAnyRecordings = state.displayedRecordings.isNotEmpty(),
                            onClearSearch = { actions.onSearchTextChange("") },
                            modifier = Modifier.padding(bottom = RalvoliaSpacing.lg),
                        )
                    }
                }
                else -> recordingSections(displayedRecordings, state, actions)
            }
        }
    }
}

private fun LazyListScope.recordingSections(
    recordings: List<RecordingListItem>,
    state: RecordingsListUiState,
    actions: RecordingsListActions,
) {
    // The zone is resolved once per pass and reused for every recording's day group.
    val zone = RecordingListDisplay.zone(state.timeZone)
    // groupBy keeps the incoming order of recordings inside each day, so the filtered order
    // carries through to the rows.
    val byDay = recordings.groupBy { RecordingListDisplay.dayGroup(it.createdAt, zone, state.now) }
    // Day sections follow the declaration order of the day enum, not the order groupBy first meets
    // each day, so the newest-first order of the rows does not decide section order.
    val days = byDay.keys.sortedBy { it.ordinal }

    days.forEach { day ->
        if (!state.usesGlobalShell) {
            item(key = "day-${day.name}") {
                DaySectionHeader(day)
            }
        }
        // Recording ids double as LazyColumn keys, so an id may appear only once in the list;
        // Compose rejects duplicate keys.
        items(byDay.getValue(day), key = { it.id }) { recording ->
            val modifier = Modifier.padding(
                bottom = if (state.usesGlobalShell) 0.dp else RalvoliaSpacing.md,
            )
            val deviceUpload = state.deviceUpload(recording.id)
            // A recording with a device upload is drawn by RecordingRow without the actions; every
            // other recording gets the interactive row.
            if (deviceUpload != null) {
                RecordingRow(
                    recording,
                    null,
                    null,
                    state,
                    deviceUpload,
                    modifier,
                )
            } else {
                InteractiveRecordingRow(
                    recording = recording,
                    state = state,
                    actions = actions,
                    modifier = modifier,
                )
            }
        }
    }
}
