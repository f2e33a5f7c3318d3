package ai.ralvolia.feature.todo

import ai.ralvolia.appcore.MemoStore
import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietCardEmphasis
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.TodoPriority
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The usesGlobalShell flag decides the chrome. When it is false, this screen shows its own add
 * button at the top of the list and voice controls at the bottom. When it is true, both are left
 * out, and only the undo banner can appear below the list.
 */
@Composable
internal fun TodoTabContent(
    state: TodoTabUiState,
    actions: TodoTabActions,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
    ) {
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = actions.onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // Top padding is sm only in the global shell. Otherwise the add row brings its own
            // vertical sm padding, so the first element sits the same distance from the top either
            // way.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = RalvoliaLayout.pageHorizontalInset,
                    top = if (state.usesGlobalShell) RalvoliaSpacing.sm else 0.dp,
                    end = RalvoliaLayout.pageHorizontalInset,
                ),
            ) {
                if (!state.usesGlobalShell) {
                    // Fixed string keys for the add row and notices keep item identity stable, so
                    // LazyColumn does not confuse them with memo rows when notices appear or
                    // vanish.
                    item(key = "add") { TodoAddRow(actions.onAdd) }
                }

                if (state.showsPendingNotice) {
                    item(key = "pending") { PendingNoticeContent() }
                }

                if (state.showsSyncError) {
                    // Unlike the pending notice, this one offers onRetry. Both notices can show at
                    // once, with the pending notice first.
                    item(key = "error") {
                        InlineNotice(
                            message = stringResource(R.string.todo_sync_error),
                            tone = NoticeTone.Warning,
                            onRetry = actions.onRetrySync,
                            modifier = Modifier.padding(bottom = RalvoliaSpacing.lg),
                        )
                    }
                }

                when {
                    // The order of branches matters. The loading card appears only while the list
                    // is empty, so with isLoading true and three memos the memos stay visible
                    // under the pull indicator. An empty list that is not loading falls through to
                    // the empty state.
                    state.isLoading && state.memos.isEmpty() -> item(key = "loading") { TodoLoadingCard() }
                    state.memos.isEmpty() -> item(key = "empty") { TodoEmptyState() }
                    else -> memoSections(state, actions)
                }
            }
        }

        // The controls appear when a deletion awaits undo, even in the global shell, or whenever
        // the screen owns its chrome. For example, usesGlobalShell true with pendingDeletionId
        // null renders nothing here.
        if (state.pendingDeletionId != null || !state.usesGlobalShell) {
            TodoBottomControls(state, actions)
        }
    }
}

/**
 * Builds the grouped list: one header per section from MemoStore.openPrioritySections, followed by
 * the done memos under a separate completed header. Open sections collapse by priority through
 * collapsedPriorities, while the completed block uses the single showsCompleted flag. Each memo id
 * must appear in at most one section, because memoRows keys rows by id and LazyColumn rejects
 * duplicate keys.
 */
private fun LazyListScope.memoSections(state: TodoTabUiState, actions: TodoTabActions) {
    val openSections = MemoStore.openPrioritySections(state.memos)
    // The completed list is filtered here from the whole memo list, separately from the open
    // sections.
    val completed = state.memos.filter(MemoItem::done)

    openSections.forEachIndexed { index, section ->
        val collapsed = section.priority in state.collapsedPriorities
        // Header keys embed the priority name, so each header stays a distinct item. The first
        // header gets 8dp of top padding and later ones 12dp: index 0 gives 8dp, index 2 gives
        // 12dp.
        item(key = "section-${section.priority.name}") {
            TodoSectionHeader(
                title = stringResource(section.priority.sectionTitle),
                icon = section.priority.icon,
                count = section.items.size,
                expanded = !collapsed,
                onToggle = { actions.onToggleSection(section.priority) },
                modifier = Modifier.padding(top = if (index == 0) 8.dp else 12.dp, bottom = 4.dp),
            )
        }
        // A collapsed section keeps its header and count but emits no rows.
        if (!collapsed) memoRows(section.items, state, actions)
    }

    // When nothing is done, the completed header is left out entirely rather than shown with a
    // zero count.
    if (completed.isNotEmpty()) {
        item(key = "section-completed") {
            TodoSectionHeader(
                title = stringResource(R.string.todo_completed),
                icon = RalvoliaIcons.stateComplete,
                count = completed.size,
                expanded = state.showsCompleted,
                onToggle = actions.onToggleCompleted,
                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
            )
        }
        if (state.showsCompleted) memoRows(completed, state, actions)
    }
}

/**
 * Emits one keyed row per memo and derives its permissions from shared state. Delete is blocked on
 * every row while any deletion awaits undo, so at most one deletion is pending at a time. Priority
 * change is blocked only on the row being deleted. Example: with pendingDeletionId 7, memo 3 (not
 * mutating) gets canDelete false and canChangePriority true; a memo in mutatingIds gets both
 * false.
 */
private fun LazyListScope.memoRows(
    memos: List<MemoItem>,
    state: TodoTabUiState,
    actions: TodoTabActions,
) {
    // Keying by id keeps each row's remembered menu and swipe state attached to the same memo when
    // rows shift or move between sections.
    items(memos, key = { memo -> memo.id }) { memo ->
        val mutating = memo.id in state.mutatingIds
        TodoMemoItem(
            item = memo,
            canDelete = state.pendingDeletionId == null && !mutating,
            canChangePriority = state.pendingDeletionId != memo.id && !mutating,
            canStartFocus = state.canStartFocus,
            actions = actions,
        )
    }
}

/**
 * A circular add button aligned to the end. The label is set on the Box through semantics because
 * the icon itself has no content description.
 */
@Composable
private fun TodoAddRow(onAdd: () -> Unit) {
    val colors = RalvoliaTheme.colors
    val addLabel = stringResource(R.string.todo_add)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = RalvoliaSpacing.sm),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(RalvoliaControlHeight.regular)
                .clip(CircleShape)
                .background(colors.surfaceStrong)
                .clickable(role = Role.Button, onClick = onAdd)
                .semantics { contentDescription = addLabel },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(RalvoliaLayout.iconRegular),
                tint = colors.contentPrimary,
            )
        }
    }
}

/**
 * Placeholder card, used only while loading with no memos yet.
 */
@Composable
private fun TodoLoadingCard() {
    val colors = RalvoliaTheme.colors
    QuietCard(modifier = Modifier.padding(bottom = RalvoliaSpacing.lg)) {
        Row(
            modifier = Modifier.heightIn(min = RalvoliaControlHeight.prominent),
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = colors.contentSecondary,
            )
            Text(
                text = stringResource(R.string.todo_loading),
                color = colors.contentSecondary,
                style = RalvoliaTextStyles.body,
            )
        }
    }
}

/**
 * Card for a loaded but empty list. The icon has no description, so screen readers read only the
 * title and message.
 */
@Composable
private fun TodoEmptyState() {
    val colors = RalvoliaTheme.colors
    QuietCard(
        modifier = Modifier.padding(bottom = RalvoliaSpacing.lg),
        emphasis = QuietCardEmphasis.Strong,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md)) {
            Icon(
                painter = painterResource(R.drawable.todo_ic_checklist),
                contentDescription = null,
                modifier = Modifier.size(RalvoliaLayout.iconLarge),
                tint = colors.accent,
            )
            Text(
                text = stringResource(R.string.todo_empty_title),
                color = colors.contentPrimary,
                style = RalvoliaTextStyles.cardTitle,
            )
            Text(
                text = stringResource(R.string.todo_empty_message),
                color = colors.contentSecondary,
                style = RalvoliaTextStyles.body,
            )
        }
    }
}

/**
 * The whole row toggles the section. mergeDescendants joins title, count and the expanded or
 * collapsed state into one accessibility node. The arrow icon needs no description because
 * stateDescription already carries that state. The minimum touch-target height keeps the tap area
 * large even with small text.
 */
@Composable
private fun TodoSectionHeader(
    title: String,
    icon: Int,
    count: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    val stateDescription = stringResource(
        if (expanded) R.string.todo_section_expanded else R.string.todo_section_collapsed,
    )
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = RalvoliaLayout.minimumTouchTarget)
            .clickable(role = Role.Button, onClick = onToggle)
            .semantics(mergeDescendants = true) { this.stateDescription = stateDescription },
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RalvoliaIcon(icon, size = 20.dp, tint = colors.ink)
        Text(title, color = colors.ink, style = RalvoliaTextStyles.cardTitle)
        Text(count.toString(), color = colors.muted, style = RalvoliaTextStyles.secondary)
        Spacer(Modifier.weight(1f))
        Icon(
            imageVector = if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.ink,
        )
    }
}

/**
 * Shows one memo as a swipeable row plus an optional start-focus link. An end-to-start swipe
 * deletes when canDelete allows it. A long press opens a two-level menu: the first level offers
 * open and set priority, the second lists the priorities. menuExpanded and showPriorities are
 * remembered per row, so through memoRows' id keys they follow the memo.
 */
@Composable
private fun TodoMemoItem(
    item: MemoItem,
    canDelete: Boolean,
    canChangePriority: Boolean,
    canStartFocus: Boolean,
    actions: TodoTabActions,
) {
    val colors = RalvoliaTheme.colors
    // This scope runs the suspending snapTo from the non-suspending onDismiss callback.
    val scope = rememberCoroutineScope()
    val dismissState = rememberSwipeToDismissBoxState()
    var menuExpanded by remember { mutableStateOf(false) }
    var showPriorities by remember { mutableStateOf(false) }
    // Read once here, so the start-focus callback sends the same title the row shows, which is the
    // content when the title is empty.
    val focusTitle = item.displayTitle
    val toggleDoneLabel = stringResource(
        if (item.done) R.string.todo_mark_incomplete else R.string.todo_mark_complete,
    )
    val deleteLabel = stringResource(R.string.todo_action_delete)

    // Only an end-to-start swipe can delete. onDismiss always puts the box back at rest after a
    // dismiss, at once rather than animated, so the row is not left swiped away if it stays in or
    // comes back to the list, for example after undo.
    SwipeToDismissBox(
        state = dismissState,
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = canDelete,
        backgroundContent = { TodoDeleteBackground() },
        modifier = Modifier.semantics {
            // The custom actions give screen-reader users toggle and delete, which otherwise need
            // a checkbox tap or a swipe. Each lambda returns true to report the action as handled.
            customActions = listOf(
                CustomAccessibilityAction(toggleDoneLabel) {
                    actions.onToggleDone(item)
                    true
                },
                CustomAccessibilityAction(deleteLabel) {
                    actions.onDelete(item)
                    true
                },
            )
        },
        onDismiss = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) actions.onDelete(item)
            scope.launch { dismissState.snapTo(SwipeToDismissBoxValue.Settled) }
        },
    ) {
        // The opaque background means the red delete backdrop shows only where the row has been
        // swiped away, not through the row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.background),
        ) {
            // The menu shares a Box with the row, so it anchors to the row's top-start corner.
            Box(contentAlignment = Alignment.TopStart) {
                // A long press clears showPriorities before opening, so the menu always starts at
                // the first level, even if it last closed on the priority list.
                TodoMemoRow(
                    item = item,
                    onToggle = { actions.onToggleDone(item) },
                    onOpen = { actions.onOpen(item) },
                    onLongPress = {
                        showPriorities = false
                        menuExpanded = true
                    },
                )

                // Dismissing by tapping outside clears only menuExpanded. The menu level is reset
                // on the next long press.
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                    containerColor = colors.card,
                ) {
                    if (!showPriorities) {
                        DropdownMenuItem(
                            text = { OpenItemText() },
                            leadingIcon = { OpenItemIcon() },
                            onClick = {
                                menuExpanded = false
                                actions.onOpen(item)
                            },
                        )
                        // Tapping this entry swaps the menu content to the priority list without
                        // closing the menu. It is disabled when canChangePriority is false.
                        DropdownMenuItem(
                            text = { SetPriorityText() },
                            leadingIcon = { SetPriorityIcon() },
                            trailingIcon = { SetPriorityTrailingIcon() },
                            enabled = canChangePriority,
                            onClick = { showPriorities = true },
                        )
                    } else {
                        // Picking a priority closes the menu and reports the choice, even when it
                        // equals the current priority.
                        TodoPriorityMenuItems(
                            selected = item.todoPriority,
                            onSelect = { newPriority ->
                                menuExpanded = false
                                actions.onSetPriority(item, newPriority)
                            },
                        )
                    }
                }
            }
            // Focus can start only from unfinished memos. When canStartFocus is false, the link
            // stays visible but ignores taps.
            if (!item.done) {
                TodoStartFocusLink(
                    enabled = canStartFocus,
                    onClick = { actions.onStartFocus(focusTitle) },
                )
            }
        }
    }
}

@Composable
fun TodoPriorityMenuItems(
    selected: TodoPriority,
    onSelect: (TodoPriority) -> Unit,
) {
    TodoPriority.menuOrder.forEach { option ->
        DropdownMenuItem(
            text = { Text(stringResource(option.optionTitle)) },
            leadingIcon = {
                if (selected == option) Icon(Icons.Default.Check, contentDescription = null)
                else Spacer(Modifier.size(24.dp))
            },
            onClick = { onSelect(option) },
        )
    }
}

/**
 * This backdrop is revealed by the swipe. An end-to-start drag slides the row toward the start and
 * uncovers the end side, which is why the icon and label are arranged at End.
 */
@Composable
private fun TodoDeleteBackground() {
    val colors = RalvoliaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.danger)
            .padding(horizontal = RalvoliaSpacing.lg),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.onAccent,
        )
        Text(
            text = stringResource(R.string.todo_action_delete),
            color = colors.onAccent,
            fontWeight = FontWeight.SemiBold,
            style = RalvoliaTextStyles.body,
        )
    }
}

/**
 * A row of checkbox, text block and date with two separate hit targets. The circle toggles done.
 * The text block opens the memo on tap and calls onLongPress on a long press.
 */
@Composable
private fun TodoMemoRow(
    item: MemoItem,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    // Muted colour at 20% alpha gives a faint divider.
    val separatorColor = colors.muted.copy(alpha = 0.2f)
    val toggleLabel = stringResource(
        if (item.done) R.string.todo_mark_incomplete else R.string.todo_mark_complete,
    )
    val stateLabel = stringResource(
        if (item.done) R.string.todo_common_on else R.string.todo_common_off,
    )
    val itemDescription = stringResource(R.string.todo_common_edit)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // drawBehind comes before padding in the chain, so the line spans the full row
                // width. The 1dp stroke is centred 0.5dp above the bottom edge, so it covers
                // exactly the last dp inside the row's bounds.
                drawLine(
                    color = separatorColor,
                    start = Offset(0f, size.height - 0.5.dp.toPx()),
                    end = Offset(size.width, size.height - 0.5.dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Role.Checkbox, with the action as description and on or off as state, lets screen
        // readers announce this circle like a checkbox while it stays a minimum-size touch target.
        Box(
            modifier = Modifier
                .size(RalvoliaLayout.minimumTouchTarget)
                .clip(CircleShape)
                .clickable(role = Role.Checkbox, onClick = onToggle)
                .semantics {
                    contentDescription = toggleLabel
                    stateDescription = stateLabel
                },
            contentAlignment = Alignment.Center,
        ) {
            if (item.done) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(RalvoliaLayout.iconRegular + 2.dp),
                    tint = colors.success,
                )
            } else {
                Icon(
                    painter = painterResource(R.drawable.todo_ic_circle),
                    contentDescription = null,
                    modifier = Modifier.size(RalvoliaLayout.iconRegular + 2.dp),
                    tint = colors.contentSecondary,
                )
            }
        }

        // weight(1f) lets the text fill the space between the checkbox and the date. onClickLabel
        // names the tap action for accessibility, and the merged semantics repeat the done state
        // on this node.
        Column(
            modifier = Modifier
                .weight(1f)
                .combinedClickable(
                    onClickLabel = itemDescription,
                    role = Role.Button,
                    onClick = onOpen,
                    onLongClick = onLongPress,
                )
                .semantics(mergeDescendants = true) { stateDescription = stateLabel },
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
        ) {
            // Done memos are shown struck through in the secondary colour.
            Text(
                text = item.displayTitle,
                color = if (item.done) colors.contentSecondary else colors.contentPrimary,
                textDecoration = if (item.done) TextDecoration.LineThrough else null,
                style = RalvoliaTextStyles.cardTitle,
            )
            // A second line appears only when both title and content exist, because with an empty
            // title displayTitle already shows the content. Title empty and content Buy milk gives
            // one line, Buy milk. Title Groceries and content Buy milk gives two lines, with the
            // content capped at two lines and an ellipsis.
            if (item.content.isNotEmpty() && item.title.isNotEmpty()) {
                Text(
                    text = item.content,
                    color = colors.contentSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = RalvoliaTextStyles.caption,
                )
            }
        }

        // The date string is shown as given, and only when it is non-empty.
        if (item.date.isNotEmpty()) {
            Text(
                text = item.date,
                color = colors.contentSecondary,
                style = RalvoliaTextStyles.caption,
            )
        }
    }
}

/**
 * The 50dp start padding comes before clickable, so the indent lines the link up under the title
 * and stays outside the tap area. The end padding comes after clickable, so it lies inside the tap
 * area. When disabled, the link uses the muted colour at 45% alpha and ignores taps.
 */
@Composable
private fun TodoStartFocusLink(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    val contentColor = if (enabled) colors.muted else colors.muted.copy(alpha = 0.45f)
    Row(
        modifier = Modifier
            .padding(start = 50.dp)
            .heightIn(min = RalvoliaLayout.minimumTouchTarget)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(end = RalvoliaSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.todo_ic_leaf),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = contentColor,
        )
        Text(
            text = stringResource(R.string.todo_start_focus),
            color = contentColor,
            fontWeight = FontWeight.Medium,
            style = RalvoliaTextStyles.caption,
        )
    }
}

/**
 * An end-aligned stack: the undo banner first, then the voice entry, which appears only when this
 * screen owns its chrome.
 */
@Composable
private fun TodoBottomControls(
    state: TodoTabUiState,
    actions: TodoTabActions,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = RalvoliaLayout.pageHorizontalInset)
            .padding(top = RalvoliaSpacing.sm, bottom = RalvoliaSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        horizontalAlignment = Alignment.End,
    ) {
        if (state.pendingDeletionId != null) {
            TodoUndoBanner(actions.onUndoDelete)
        }

        if (!state.usesGlobalShell) {
            // Processing shows a capsule with no tap handling. Any other phase shows the button,
            // labelled by phase. Recording gives the stop label and sets isRecording. Starting
            // gives the starting label and disables the button. Any remaining phase gives the
            // start label.
            when (state.voicePhase) {
                TodoVoicePhase.Processing -> TodoVoiceProcessingCapsule(
                    title = stringResource(R.string.todo_voice_recognizing),
                )

                else -> {
                    val voiceLabel = stringResource(
                        when (state.voicePhase) {
                            TodoVoicePhase.Recording -> R.string.todo_voice_stop
                            TodoVoicePhase.Starting -> R.string.todo_voice_starting
                            else -> R.string.todo_voice_start
                        },
                    )
                    TodoVoiceEntryButton(
                        title = voiceLabel,
                        isRecording = state.voicePhase == TodoVoicePhase.Recording,
                        isEnabled = state.voicePhase != TodoVoicePhase.Starting,
                        onClick = actions.onVoice,
                    )
                }
            }
        }
    }
}

/**
 * clip comes before background, so the fill follows the rounded shape, and the border uses the
 * same shape. The undo text sits in its own Box of minimum touch-target height, so only that part
 * calls onUndo.
 */
@Composable
private fun TodoUndoBanner(onUndo: () -> Unit) {
    val colors = RalvoliaTheme.colors
    val shape = RoundedCornerShape(RalvoliaRadius.md)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = RalvoliaControlHeight.regular)
            .clip(shape)
            .background(colors.surfaceStrong)
            .border(1.dp, colors.border, shape)
            .padding(start = RalvoliaSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.contentSecondary,
        )
        Text(
            text = stringResource(R.string.todo_delete_success),
            modifier = Modifier.weight(1f),
            color = colors.contentPrimary,
            style = RalvoliaTextStyles.body,
        )
        Box(
            modifier = Modifier
                .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                .clickable(role = Role.Button, onClick = onUndo)
                .padding(horizontal = RalvoliaSpacing.md),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.todo_delete_undo),
                color = colors.accent,
                style = RalvoliaTextStyles.cardTitle,
            )
        }
    }
}

/**
 * Returns the title, or the content when the title is empty. Title empty and content Call back
 * gives Call back. The row text and the start-focus callback both use it.
 */
val MemoItem.displayTitle: String
    get() = title.ifEmpty { content }

/** The offline notice: changes made without a connection wait here until they sync. */
@Composable
private fun PendingNoticeContent() {
    // This notice has no retry action, unlike the sync error notice.
    InlineNotice(
        message = stringResource(R.string.todo_pending_warning),
        tone = NoticeTone.Warning,
        modifier = Modifier.padding(bottom = RalvoliaSpacing.lg),
    )
}

@Composable
private fun OpenItemText() {
    // Uses the same string as the row's tap label, so the menu entry and the tap name the action
    // alike.
    Text(stringResource(R.string.todo_common_edit), style = RalvoliaTextStyles.body)
}

@Composable
private fun OpenItemIcon() {
    Icon(Icons.Default.Edit, contentDescription = null)
}

@Composable
private fun SetPriorityText() {
    Text(stringResource(R.string.todo_priority), style = RalvoliaTextStyles.body)
}

@Composable
private fun SetPriorityIcon() {
    // Shows the high-priority icon as the entry's leading mark.
    RalvoliaIcon(RalvoliaIcons.priorityHigh, size = 24.dp)
}

@Composable
private fun SetPriorityTrailingIcon() {
    // The auto-mirrored arrow points toward the end in both layout directions, marking that this
    // entry opens a further menu level.
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
}
