package ai.ralvolia.feature.recordings.list

import androidx.compose.runtime.MutableState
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
import ai.ralvolia.designsystem.RalvoliaTextStyles
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.minimumTouchTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietCardEmphasis
import androidx.compose.material3.CircularProgressIndicator
import ai.ralvolia.designsystem.RalvoliaColorScheme
import androidx.compose.foundation.layout.ColumnScope
import ai.ralvolia.designsystem.StatusBadge
import ai.ralvolia.network.models.DeviceUploadItem
import ai.ralvolia.network.models.RecordingOrganization
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.Color

private val Callout = TextStyle(fontSize = 16.sp, lineHeight = 21.sp)
private val Footnote = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
private val Caption2 = TextStyle(fontSize = 11.sp, lineHeight = 13.sp)
private val SystemBody = TextStyle(fontSize = 17.sp, lineHeight = 22.sp)

@Composable
internal fun RecordingsListContent(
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
                item(key = "artwork", content = ComposableSingletonsRecordingsListContentKt.artworkItem)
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
                        message = message,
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
                    item(key = "loading", content = ComposableSingletonsRecordingsListContentKt.loadingItem)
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
                    item = recording,
                    state = state,
                    actions = actions,
                    modifier = modifier,
                )
            }
        }
    }
}

/**
 * The heading shown above one day's rows.
 */
@Composable
private fun DaySectionHeader(day: RecordingListDisplay.DayGroup) {
    Text(
        text = stringResource(day.title),
        modifier = Modifier.padding(bottom = RalvoliaSpacing.sm).semantics { heading() },
        color = RalvoliaTheme.colors.contentPrimary,
        style = RalvoliaTextStyles.cardTitle,
    )
}

@Composable
private fun RecordingsHeader(
    state: RecordingsListUiState,
    actions: RecordingsListActions,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                text = stringResource(R.string.recordings_list_title),
                modifier = Modifier.weight(1f).semantics { heading() },
                color = colors.contentPrimary,
                style = RalvoliaTextStyles.screenTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(12.dp))
            DeviceStatusLink(
                isDeviceOnline = state.isDeviceOnline,
                onClick = actions.onOpenDevices,
            )
        }
        // The subtitle is left out only under the ManualRequired filter.
        if (state.filter != RecordingsFilter.ManualRequired) {
            Text(
                text = stringResource(R.string.recordings_list_subtitle),
                color = colors.contentSecondary,
                style = RalvoliaTextStyles.body,
            )
        }
        // Export is dimmed and disabled while offline
        val exportTint =
            if (state.isOnline) {
                colors.accent
            } else {
                // The alpha only changes how it looks. The clickable below, with enabled =
                // isOnline, is what blocks taps.
                colors.accent.copy(alpha = 0.4f)
            }
        // The minimum height keeps a touch target of usable size around the 16dp icon.
        Row(
            modifier =
                Modifier
                    .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                    .clickable(
                        enabled = state.isOnline,
                        role = Role.Button,
                        onClick = actions.onExport,
                    ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
        ) {
            Icon(
                imageVector = Icons.Filled.Share,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = exportTint,
            )
            Text(
                text = stringResource(R.string.recordings_export_action),
                color = exportTint,
                fontWeight = FontWeight.SemiBold,
                style = RalvoliaTextStyles.secondary,
            )
        }
    }
}

// Tappable pill showing whether the device is online: a coloured dot, a status label and an arrow.
@Composable
private fun DeviceStatusLink(
    isDeviceOnline: Boolean,
    onClick: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    // This is the spoken status, separate from the visible label; the merged semantics below
    // announce it in place of the pill's children.
    val status =
        stringResource(
            if (isDeviceOnline) {
                R.string.recordings_list_device_accessibility_online
            } else {
                R.string.recordings_list_device_accessibility_offline
            },
        )

    // The outer box carries the minimum touch target and centres the pill, so the pill can keep
    // its own shorter height without shrinking the tappable area.
    Box(
        modifier = Modifier.minimumTouchTarget(),
        contentAlignment = Alignment.Center,
    ) {
        // Clip comes before background and clickable, so the fill and the press ripple both follow
        // the circle; padding comes after clickable, so taps on the padding also count.
        Row(
            modifier =
                Modifier
                    .height(RalvoliaControlHeight.deviceStatus)
                    .clip(CircleShape)
                    .background(colors.surfaceStrong)
                    .clickable(
                        role = Role.Button,
                        onClickLabel = stringResource(R.string.recordings_list_device_settings),
                        onClick = onClick,
                    ).semantics(mergeDescendants = true) { contentDescription = status }
                    .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(RalvoliaSpacing.sm)
                        .clip(CircleShape)
                        .background(if (isDeviceOnline) colors.success else colors.warning),
            )
            // One line only, because the pill's height is fixed.
            Text(
                text =
                    stringResource(
                        if (isDeviceOnline) {
                            R.string.recordings_list_device_online
                        } else {
                            R.string.recordings_list_device_offline
                        },
                    ),
                color = colors.contentPrimary,
                maxLines = 1,
                style = RalvoliaTextStyles.deviceStatus,
            )
            // Decorative only; the merged description and click label already describe the action.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.contentPrimary,
            )
        }
    }
}

@Composable
private fun FilterBar(
    state: RecordingsListUiState,
    actions: RecordingsListActions,
    untitled: String,
    modifier: Modifier = Modifier,
) {
    // Colors are read here during composition, because the drawBehind lambda runs at draw time,
    // where they cannot be read.
    val colors = RalvoliaTheme.colors
    // Resolved outside the semantics block because stringResource is composable and that block is
    // not.
    val filterDescription = stringResource(R.string.recordings_list_filter_accessibility)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics { contentDescription = filterDescription },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // All counts as selected only while no group id is set. Choosing a group deselects it.
            val isAllSelected = state.selectedGroupId == null
            Box(
                modifier = Modifier
                    .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                    .clickable(
                        role = Role.Tab,
                        onClick = actions.onSelectAll,
                    )
                    .semantics { selected = isAllSelected },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.recordings_list_tab_all),
                    modifier = Modifier.drawBehind {
                        // Underline below the label while the tab is selected
                        if (isAllSelected) {
                            val strokeWidth = 2.dp.toPx()
                            // The underline is centred 22dp below the label's vertical centre, so
                            // it is drawn outside the text bounds. At density 1 with a 21px-high
                            // label: 10.5 + 22 - 1 = 31.5, so the 2px stroke covers 30.5 to 32.5.
                            val y = size.height / 2f + 22.dp.toPx() - strokeWidth / 2f
                            drawLine(
                                color = colors.accent,
                                start = Offset(0f, y),
                                end = Offset(size.width, y),
                                strokeWidth = strokeWidth,
                            )
                        }
                    },
                    color = colors.ink,
                    style = Callout,
                    fontWeight = if (isAllSelected) FontWeight.SemiBold else FontWeight.Medium,
                )
            }

            // Uses a button role with no selected state, because it opens and closes the panel
            // rather than acting as a tab.
            Row(
                modifier = Modifier
                    .padding(start = 20.dp)
                    .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                    .clickable(
                        role = Role.Button,
                        onClick = actions.onToggleGroups,
                    ),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RalvoliaIcon(
                    icon = RalvoliaIcons.actionGroup,
                    size = 16.dp,
                    tint = colors.ink,
                )
                Text(
                    text = stringResource(R.string.recordings_list_tab_groups),
                    color = colors.ink,
                    style = Callout,
                    fontWeight = FontWeight.Medium,
                )
            }

            // Pushes the menu and the search toggle to the end of the row.
            Spacer(Modifier.weight(1f))

            // Only in the global shell does the export menu sit in this row. Otherwise the count
            // row below carries the status filter instead.
            if (state.usesGlobalShell) {
                MoreActionsMenu(
                    state.isOnline,
                    actions.onExport,
                )
            }

            Box(
                modifier = Modifier
                    .size(RalvoliaLayout.minimumTouchTarget)
                    .clickable(
                        role = Role.Button,
                        onClick = actions.onToggleSearch,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The description follows the same flag as the icon, so screen readers announce
                // what a tap will do: close when the field is open, open otherwise.
                val searchDescription =
                    stringResource(
                        if (state.showsSearch) {
                            R.string.recordings_list_search_close
                        } else {
                            R.string.recordings_list_search_open
                        },
                    )
                if (state.showsSearch) {
                    Icon(
                        painter = painterResource(RalvoliaIcons.actionClose),
                        contentDescription = searchDescription,
                        modifier = Modifier.size(20.dp),
                        tint = colors.ink,
                    )
                } else {
                    Icon(
                        painter = painterResource(RalvoliaIcons.utilitySearch),
                        contentDescription = searchDescription,
                        modifier = Modifier.size(18.dp),
                        tint = colors.ink,
                    )
                }
            }
        }

        if (state.showsSearch) {
            SearchField(
                state.searchText,
                actions,
            )
        }

        if (state.showsGroups) {
            GroupsPanel(
                state = state,
                actions = actions,
            )
        }

        // The caption shows only when the selected id matches a loaded group. A stale id shows no
        // caption, and the All tab also stays unselected because the id is still non-null.
        state.selectedGroupId?.let { selectedGroupId ->
            state.groups.firstOrNull { it.id == selectedGroupId }?.name?.let { name ->
                Text(
                    text = name,
                    color = colors.muted,
                    style = Footnote,
                )
            }
        }

        if (!state.usesGlobalShell) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = state.filtered(state.recordings, untitled).size.toString(),
                    color = colors.muted,
                    style = Footnote,
                )
                Text(
                    text = stringResource(R.string.recordings_list_count_label),
                    color = colors.muted,
                    style = Footnote,
                )
                Spacer(Modifier.weight(1f))
                StatusFilterMenu(
                    state = state,
                    actions = actions,
                )
            }
        }
    }
}

// More-actions menu of the recordings list: an icon button that opens a dropdown with the
// export entry, which is enabled only while online.
@Composable
private fun MoreActionsMenu(
    isOnline: Boolean,
    onExport: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    // Held with remember only, so the open state survives recomposition but resets to closed if
    // the screen is recreated.
    val expanded = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The tap area keeps the minimum touch target even though the icon is only 22dp.
        Box(
            modifier =
                Modifier
                    .size(RalvoliaLayout.minimumTouchTarget)
                    .clickable(role = Role.Button, onClick = { expanded.value = true }),
            contentAlignment = Alignment.Center,
        ) {
            // Screen readers announce this label because the button has no visible text.
            Icon(
                painter = painterResource(R.drawable.recordings_list_ic_more_horiz),
                contentDescription = stringResource(R.string.recordings_list_more_actions),
                modifier = Modifier.size(22.dp),
                tint = colors.ink,
            )
        }
        // Anchored to the enclosing Box, so the menu opens from the button's top-start corner.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            containerColor = colors.card,
        ) {
            // Disabled while offline, so export cannot be started without a connection. The click
            // closes the menu before calling onExport, so the menu is already dismissed when
            // export runs.
            DropdownMenuItem(
                text = { Text(text = stringResource(R.string.recordings_list_export_action), color = RalvoliaTheme.colors.ink) },
                onClick = {
                    expanded.value = false
                    onExport()
                },
                leadingIcon = {
                    Icon(
                        painter = painterResource(R.drawable.recordings_list_ic_download),
                        contentDescription = null,
                        tint = RalvoliaTheme.colors.ink,
                    )
                },
                enabled = isOnline,
            )
        }
    }
}

// Shows the current filter as a tappable label with an arrow and lists every filter in a dropdown.
@Composable
private fun StatusFilterMenu(
    state: RecordingsListUiState,
    actions: RecordingsListActions,
) {
    val colors = RalvoliaTheme.colors
    // DropdownMenu anchors to this Box, so the menu opens at the label's start edge.
    Box(contentAlignment = Alignment.TopStart) {
        // The 13sp label is smaller than a touch target, so heightIn keeps the whole row tappable
        // at the minimum size.
        Row(
            modifier =
                Modifier
                    .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                    .clickable(role = Role.DropdownList) {
                        actions.onFilterMenuExpandedChange(true)
                    },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = stringResource(state.filter.title),
                color = colors.muted,
                style = Footnote,
            )
            // The arrow is decorative because the label text already names the filter.
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = colors.muted,
                modifier = Modifier.size(16.dp),
            )
        }
        // The menu's open state lives in the caller's state, not here, so dismissing must report
        // false through actions or the menu stays open.
        DropdownMenu(
            expanded = state.isFilterMenuExpanded,
            onDismissRequest = { actions.onFilterMenuExpandedChange(false) },
            containerColor = colors.card,
        ) {
            // Tapping an item closes the menu before applying the filter, so the menu never stays
            // open after a change. Picking the current filter still calls onFilterChange.
            RecordingsFilter.entries.forEach { filter ->
                DropdownMenuItem(
                    text = { Text(stringResource(filter.title)) },
                    // Only the selected filter gets a trailing check mark
                    trailingIcon =
                        if (filter == state.filter) {
                            {
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                )
                            }
                        } else {
                            null
                        },
                    onClick = {
                        actions.onFilterMenuExpandedChange(false)
                        actions.onFilterChange(filter)
                    },
                )
            }
        }
    }
}

@Composable
private fun SearchField(
    text: String,
    actions: RecordingsListActions,
) {
    val colors = RalvoliaTheme.colors
    // Remembered so the same requester stays bound to the field's modifier across recompositions.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Request focus on first composition; a failed request is ignored.
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a focusable node;
        // runCatching keeps that from failing the effect.
        runCatching { focusRequester.requestFocus() }
    }

    // Read here because stringResource is composable and cannot be called inside the semantics
    // block.
    val fieldDescription = stringResource(R.string.recordings_list_search_field)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the field all width left after Cancel.
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.card)
                    .padding(start = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RalvoliaIcon(icon = RalvoliaIcons.utilitySearch, size = 16.dp, tint = colors.muted)
            // The Search key only drops focus; the text already reaches actions through
            // onValueChange on every edit. weight(1f) leaves the clear control its full size at
            // the end.
            BasicTextField(
                value = text,
                onValueChange = actions.onSearchTextChange,
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(vertical = 12.dp)
                        .focusRequester(focusRequester)
                        .semantics { contentDescription = fieldDescription },
                textStyle = Callout.copy(color = colors.ink),
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Search,
                    ),
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows only while the text is empty, so it never overlaps
                        // typed text.
                        if (text.isEmpty()) {
                            Text(
                                text = stringResource(R.string.recordings_list_search_open),
                                color = colors.muted,
                                style = Callout,
                            )
                        }
                        // innerTextField must be called once for the field to render and take
                        // input; it comes after the placeholder so it stacks above it.
                        innerTextField()
                    }
                },
            )
            // Clear-text control: visible only when the field has content,
            // empties the search text without closing the search.
            if (text.isNotEmpty()) {
                // The 18dp icon sits inside a box of minimumTouchTarget size so the tap area stays
                // large enough.
                Box(
                    modifier =
                        Modifier
                            .size(RalvoliaLayout.minimumTouchTarget)
                            .clickable(role = Role.Button) { actions.onSearchTextChange("") },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(RalvoliaIcons.actionClose),
                        contentDescription = stringResource(R.string.recordings_list_search_clear_text),
                        modifier = Modifier.size(18.dp),
                        tint = colors.ink,
                    )
                }
            }
        }

        // Cancel closes the search.
        Text(
            text = stringResource(ai.ralvolia.designsystem.R.string.common_cancel),
            modifier =
                Modifier
                    .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                    .clickable(role = Role.Button, onClick = actions.onCloseSearch)
                    .padding(vertical = 13.dp),
            color = colors.ink,
            style = Callout,
        )
    }
}

/** The user-defined groups — name-only, tappable to filter, inline add. */
@Composable
private fun GroupsPanel(
    state: RecordingsListUiState,
    actions: RecordingsListActions,
) {
    val colors = RalvoliaTheme.colors
    // The clip comes before the background so the card colour takes the rounded corners; the
    // padding comes after so the colour fills it.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(15.dp))
                .background(colors.card)
                .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Passes null instead of a group id.
        Text(
            text = stringResource(R.string.recordings_list_all_groups),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) { actions.onSelectGroup(null) }
                    .padding(vertical = 4.dp),
            color = colors.ink,
            style = Callout,
        )
        state.groups.forEach { group ->
            // The name body and its explicit delete control are separate tap
            // targets; the name still filters by group.
            Row(
                modifier = Modifier.heightIn(min = RalvoliaLayout.minimumTouchTarget),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Here the clickable comes before the padding, so the padding is part of the tap
                // area: 21 + 2 × 13 = 47dp tall at font scale 1.
                Text(
                    text = group.name,
                    modifier =
                        Modifier
                            .weight(1f)
                            .clickable(role = Role.Button) { actions.onSelectGroup(group.id) }
                            .padding(vertical = 13.dp),
                    color = colors.ink,
                    style = Callout,
                )
                // stringResource is composable, so the description is resolved here; the semantics
                // lambda below is not composable and cannot call it.
                val deleteDescription =
                    stringResource(
                        R.string.recordings_list_group_delete_accessibility,
                        group.name,
                    )
                // Screen readers announce the group name from deleteDescription, since the visible
                // glyph alone does not say which group it removes. The whole group is passed, not
                // just its id.
                Box(
                    modifier =
                        Modifier
                            .minimumTouchTarget()
                            .clickable(role = Role.Button) { actions.onRequestGroupDeletion(group) }
                            .semantics(mergeDescendants = false) { contentDescription = deleteDescription },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.recordings_list_group_delete_button),
                        color = colors.muted,
                        style = Callout,
                    )
                }
            }
        }
        // The inline add row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = state.newGroupName,
                onValueChange = actions.onNewGroupNameChange,
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(vertical = 12.dp),
                textStyle = Callout.copy(color = colors.ink),
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Done,
                    ),
                keyboardActions = KeyboardActions(onDone = { actions.onAddGroup() }),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows only while the field is empty, so the first typed
                        // character hides it.
                        if (state.newGroupName.isEmpty()) {
                            Text(
                                text = stringResource(R.string.recordings_list_new_group),
                                color = colors.muted,
                                style = Callout,
                            )
                        }
                        // inner() must always run, or the field draws no text or cursor; the
                        // placeholder is drawn before it so the typed text sits on top.
                        inner()
                    }
                },
            )
            // This does the same as the keyboard's Done action. Neither one clears newGroupName
            // here, because the caller owns that text.
            Box(
                modifier =
                    Modifier
                        .minimumTouchTarget()
                        .clickable(role = Role.Button) { actions.onAddGroup() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.recordings_list_add_group),
                    color = colors.ink,
                    style = Callout,
                )
            }
        }
    }
}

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

 * When isFiltered is true, the filter icon and filter-specific title and message replace the
 * default waveform copy, keeping the same three-part layout.
 */
@Composable
internal fun ColumnScope.EmptyStateContent(isFiltered: Boolean, scheme: RalvoliaColorScheme) {
    Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md)) {
        RalvoliaIcon(
            icon = if (isFiltered) RalvoliaIcons.actionFilter else RalvoliaIcons.actionWaveform,
            size = RalvoliaLayout.iconLarge,
            tint = scheme.accent,
        )
        Text(
            stringResource(
                if (isFiltered) {
                    R.string.recordings_list_empty_filter_title
                } else {
                    R.string.recordings_list_empty_title
                },
            ),
            style = RalvoliaTextStyles.cardTitle,
            color = scheme.contentPrimary,
        )
        Text(
            stringResource(
                if (isFiltered) {
                    R.string.recordings_list_empty_filter_message
                } else {
                    R.string.recordings_list_empty_message
                },
            ),
            style = RalvoliaTextStyles.body,
            color = scheme.contentSecondary,
        )
    }
}

/**
 * Wraps [RecordingRow] with swipe-to-delete and a context menu anchored at the row's top-start.
 * Deleting is only offered while online and when the recording is not already being deleted.
 */
@Composable
private fun InteractiveRecordingRow(
    item: RecordingListItem,
    state: RecordingsListUiState,
    actions: RecordingsListActions,
    modifier: Modifier = Modifier,
) {
    // Each row remembers its own menu flag. The overflow button sets it and dismissal clears it.
    val menuOpen = remember { mutableStateOf(false) }
    // Both the swipe gesture and the hero-menu action depend on this flag, so going offline or
    // having the id in deletingRecordingIds turns both off together.
    val isDeletable = state.isOnline && item.id !in state.deletingRecordingIds
    // This is null when no organization is mapped to the recording's id.
    val organization = state.organizations[item.id]
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        RecordingSwipeToDelete(
            enabled = isDeletable,
            onDelete = { actions.onRequestDelete(item) },
        ) {
            RecordingRow(
                item,
                organization,
                state.groupName(item.id),
                state,
                null,
                onClick = { actions.onOpenRecording(item.id) },
                onLongClick = { menuOpen.value = true },
                onDelete = if (isDeletable) {
                    { actions.onRequestDelete(item) }
                } else {
                    // Passing null gives RecordingRow no hero-menu handler while deletion is
                    // unavailable, rather than a handler that does nothing.
                    null
                },
            )
        }
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false },
            containerColor = RalvoliaTheme.colors.card,
        ) {
            // The shared flag lets menu entries close the menu after acting.
            InteractiveRecordingRowMenu(item = item, state = state, actions = actions, menuOpen = menuOpen)
        }
    }
}

/**
 * The row's context menu: the move-to-group entries, then delete while deletion is available.
 */
@Composable
private fun ColumnScope.InteractiveRecordingRowMenu(
    item: RecordingListItem,
    state: RecordingsListUiState,
    actions: RecordingsListActions,
    menuOpen: MutableState<Boolean>,
) {
    MoveToGroupMenuItems(actions = actions, item = item, uiState = state, menuOpen = menuOpen)
    DropdownMenuItem(
        text = { Text(stringResource(R.string.recordings_list_delete_action)) },
        onClick = {
            menuOpen.value = false
            actions.onRequestDelete(item)
        },
        enabled = state.isOnline && item.id !in state.deletingRecordingIds,
    )
}

// Menu entries for moving a recording out of its group or into one of the available groups.
@Composable
private fun ColumnScope.MoveToGroupMenuItems(
    actions: ai.ralvolia.feature.recordings.list.RecordingsListActions,
    item: ai.ralvolia.network.models.RecordingListItem,
    uiState: ai.ralvolia.feature.recordings.list.RecordingsListUiState,
    menuOpen: androidx.compose.runtime.MutableState<Boolean>,
):
        kotlin.Unit {
    // The "No group" entry is always listed first, even when the recording already has no group.
    androidx.compose.material3.DropdownMenuItem(
        text = {
            androidx.compose.material3.Text(text = "No group")
        },
        onClick = androidx.compose.runtime.remember(actions, item) {
            {
                menuOpen.value = false
                // An empty group id removes the recording from its group
                actions.onMoveToGroup(item.id, "")
            }
        },
    )

    // One entry per group, in list order; with no groups only "No group" is shown.
    for (group in uiState.groups) {
        // The click lambda is remembered per actions, item and group, so it is rebuilt only when
        // one of them changes.
        androidx.compose.material3.DropdownMenuItem(
            text = {
                androidx.compose.material3.Text(text = group.name)
            },
            onClick = androidx.compose.runtime.remember(actions, item, group) {
                {
                    menuOpen.value = false
                    actions.onMoveToGroup(item.id, group.id)
                }
            },
        )
    }
}

/** A single recording row, drawn in either the global-shell layout or the card layout. */
@Composable
fun RecordingRow(
    item: RecordingListItem,
    organization: RecordingOrganization?,
    groupName: String?,
    state: RecordingsListUiState,
    upload: DeviceUploadItem?,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val locale = configuration.locales[0]
    val zone = RecordingListDisplay.zone(state.timeZone)
    val status = state.status(item)
    val rowText = RowTexts.build(context, item, organization, groupName, upload, status, locale, zone, state.now)
    val colors = RalvoliaTheme.colors
    val openLabel = stringResource(R.string.recordings_list_row_open_hint)
    val deleteLabel = stringResource(R.string.recordings_list_delete_action)
    // Uploads always get the modern summary, even in the card layout; only finished recordings
    // outside the global shell use the legacy wording.
    val description = if (state.usesGlobalShell || upload != null) rowText.modernSummary else rowText.legacySummary

    // Upload rows get no "open" action label, so accessibility services do not announce an open
    // hint for an item still being uploaded.
    val interactionModifier =
        recordingRowInteraction(
            summary = description,
            openHint = if (upload == null) openLabel else null,
            onClick = onClick,
            onLongClick = onLongClick,
            deleteLabel = deleteLabel,
            onDelete = onDelete,
        )

    if (state.usesGlobalShell) {
        Column(
            modifier =
                modifier
                    .fillMaxWidth()
                    .background(colors.background)
                    .then(interactionModifier)
                    // Hairline divider along the bottom edge.
                    .drawBehind {
                        // The line is offset up by half its width because strokes are centred on
                        // the path; this keeps the full 1dp hairline inside the row bounds.
                        val strokeWidth = 1.dp.toPx()
                        drawLine(
                            color = colors.muted.copy(alpha = 0.15f),
                            start = Offset(0f, size.height - strokeWidth / 2f),
                            end = Offset(size.width, size.height - strokeWidth / 2f),
                            strokeWidth = strokeWidth,
                        )
                    }
                    .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // When there is no date prefix the title stands alone, so the row never starts with a
            // dangling " · ".
            val systemTitle = if (rowText.datePrefix.isEmpty()) rowText.title else "${rowText.datePrefix} · ${rowText.title}"
            Text(
                text = systemTitle,
                style = SystemBody,
                color = colors.ink,
                fontWeight = FontWeight.Medium,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Upload rows show the file size in place of the duration. Empty parts are dropped
                // before joining, so separators never double. For example, "9:41", "" and "Team"
                // give "9:41  ·  Team".
                val metadata =
                    buildList {
                        add(rowText.time)
                        if (upload != null) {
                            rowText.uploadSize?.let(::add)
                        } else {
                            add(rowText.shortDuration)
                        }
                        groupName?.takeIf { it.isNotEmpty() }?.let(::add)
                    }.filter { it.isNotEmpty() }.joinToString("  ·  ")
                Text(
                    text = metadata,
                    style = Footnote,
                    color = colors.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (upload != null) {
                // This requires RowTexts.build to set uploadStage whenever an upload is passed;
                // otherwise the assertion throws during composition.
                val stage = rowText.uploadStage!!
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = stage.title,
                        style = Footnote,
                        color = stage.color(colors),
                        fontWeight = FontWeight.Medium,
                    )
                    UploadProgressBar(upload)
                }
            } else {
                // This shadows the outer status. Here it is the modern stage text, not the value
                // from state.status(item).
                val status = rowText.modernStage
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text =
                            rowText.tags.ifEmpty {
                                stringResource(R.string.recordings_list_no_extracted_items)
                            },
                        style = Footnote,
                        color = colors.ink,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        text = status.title,
                        style = Footnote,
                        color = status.color(colors),
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    } else {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(colors.surfaceStrong)
                .then(interactionModifier)
                .padding(RalvoliaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        ) {
            Text(text = rowText.title, style = RalvoliaTextStyles.cardTitle, maxLines = 1, overflow = TextOverflow.Ellipsis, color = colors.contentPrimary)
            Row(
                horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (upload != null) {
                    // Same precondition as in the global-shell layout: uploadStage must be set
                    // when upload is non-null.
                    val stage = rowText.uploadStage!!
                    Text(text = stage.title, style = RalvoliaTextStyles.secondary, color = colors.contentSecondary)
                } else {
                    Text(
                        text = stringResource(R.string.recordings_list_duration),
                        style = RalvoliaTextStyles.secondary,
                        color = colors.contentSecondary,
                    )
                    Text(
                        text = RecordingListDisplay.duration(item.durationSeconds),
                        style = RalvoliaTextStyles.secondary,
                        color = colors.contentSecondary,
                    )
                    Spacer(Modifier.weight(1f))
                    // This uses the outer state.status(item), whose title is a string resource id
                    // rather than display text.
                    StatusBadge(text = stringResource(status.title), tone = status.tone)
                }
            }
            // An empty time is skipped and a null source is dropped, so the line can hold one
            // part, two parts, or be empty.
            Text(
                text = listOfNotNull(rowText.time.takeIf { it.isNotEmpty() }, rowText.source).joinToString("  ·  "),
                style = RalvoliaTextStyles.secondary,
                color = colors.contentSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Labels need an organization. The group name, when given, goes after the system tags.
            if (organization != null && (organization.systemTags.isNotEmpty() || groupName != null)) {
                val labels =
                    organization.systemTags
                        .plus(listOfNotNull(groupName))
                        .joinToString(" · ")
                Text(
                    text = labels,
                    style = Caption2,
                    color = colors.muted,
                )
            }
            // Upload progress takes priority. The processing bar is shown only for recordings with
            // no upload, and it has no progress value, so it runs indeterminate.
            if (upload != null) {
                UploadProgressBar(upload)
            } else if (status.isProcessing) {
                LinearProgressIndicator(
                    color = colors.warning,
                    modifier = Modifier.fillMaxWidth(),
                    trackColor = colors.warning.copy(alpha = 0.2f),
                )
            }
        }
    }
}

// Draws the progress of a device upload, coloured by the upload's state.
@Composable
private fun UploadProgressBar(item: DeviceUploadItem) {
    val colors = RalvoliaTheme.colors
    // With no else branch, adding a State value will not compile until it is given a colour here.
    val color: Color = when (item.state) {
        DeviceUploadItem.State.UPLOADING -> colors.accent
        DeviceUploadItem.State.PAUSED -> colors.muted
        DeviceUploadItem.State.FAILED -> colors.danger
    }
    // A paused bar uses the same muted colour as the track, only at full opacity instead of 20%.
    LinearProgressIndicator(
        progress = { item.fraction.toFloat() },
        modifier = Modifier.fillMaxWidth(),
        color = color,
        trackColor = colors.muted.copy(alpha = 0.2f),
        // No stop indicator is drawn at the end of the track.
        drawStopIndicator = {},
    )
}
