/*
 * Renders the talk screen from a TalkUiState snapshot and sends each user gesture back through
 * TalkActions callbacks. It keeps only local UI state: menu expansion, a focus requester, scroll
 * positions and the wave animation. TalkContent picks one body region from the finding, transcript
 * and typing flags, and the notice line and TalkButtons read the same flags so the screen stays
 * consistent. Draft and edit rows never change data in place. Each field change builds a copy of
 * the TalkDraft or TalkEdit and hands it to onDraftChange or onEditChange, so the caller must feed
 * the new value back before the field shows it. Small exhaustive when-mappings turn enums into
 * string and icon resources.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.TalkDraft
import ai.ralvolia.appcore.TalkDrafts
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.minimumTouchTarget
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import ai.ralvolia.network.models.TodoPriority
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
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
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.paper)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header is shown in every mode, including find mode. Its menu is the way in and out
        // of finding.
        TalkHeader(state = state, actions = actions)

        // The intro bubble appears only in the listening or typing regions. Once a search or a
        // transcript exists, that region's own content replaces it.
        if (!state.finding && state.transcript == null) {
            TalkAssistantBubble(
                text = stringResource(R.string.talk_intro),
                modifier = Modifier.padding(top = 27.dp),
            )
        }

        // Sign-in and offline notices take precedence over the current error.
        val issue: Int? = when {
            // The branches are checked in order. When the user is signed out, no offline notice or
            // error shows. When the user is signed in and offline with error MicrophoneOff, the
            // offline notice shows and the error stays hidden until connectivity returns.
            !state.isAuthenticated -> R.string.talk_notice_sign_in
            // The offline notice is suppressed while typing. A typed session with no connection
            // falls through to the current error, or to no notice.
            !state.isOnline && !state.isTyping -> R.string.talk_notice_offline
            // textRes maps the error to its string resource. The result stays an Int, so it can be
            // compared with other resource ids below.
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
            // The settings link is keyed on the resource id actually displayed. While a sign-in or
            // offline notice wins, the link stays hidden even if the microphone is blocked.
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

        // weight(1f) gives the region all height left after the header and notices. This keeps
        // TalkButtons pinned to the bottom of the column.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Order matters here. Finding beats a transcript, and a transcript beats typing. If
            // isTyping is still set when a transcript arrives, the conversation is shown, not the
            // editor.
            when {
                state.finding -> TalkFindRegion(state, actions)
                state.transcript != null -> TalkConversation(state, actions)
                state.isTyping -> TalkTypingEditor(
                    text = state.typedText,
                    onChange = actions.onTypedTextChange,
                    focusTyping = focusTyping,
                )
                else -> TalkListeningRegion(state, wavePhase)
            }
        }

        // No bottom buttons appear in find mode. The find editor supplies its own cancel and save
        // row instead.
        if (!state.finding) {
            TalkButtons(state, actions)
        }
    }
}

/**
 * This when has no else branch, so a new TalkError case will not compile until it is given a
 * string here.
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

/**
 * Kind labels are shared by the draft summary, the category menu and its items.
 */
fun TalkDraft.Kind.titleRes(): Int = when (this) {
    TalkDraft.Kind.Todo -> R.string.talk_kind_todo
    TalkDraft.Kind.Schedule -> R.string.talk_kind_schedule
    TalkDraft.Kind.Spark -> R.string.talk_kind_spark
}

/**
 * Each sort reuses the matching draft-kind string, so the sort menu and the draft category labels
 * read the same.
 */
private fun TalkSort.titleRes(): Int = when (this) {
    TalkSort.Todo -> R.string.talk_kind_todo
    TalkSort.Schedule -> R.string.talk_kind_schedule
    TalkSort.Spark -> R.string.talk_kind_spark
}

/**
 * These icon resource ids are drawn at the start of each draft row.
 */
private fun TalkDraft.Kind.icon(): Int = when (this) {
    TalkDraft.Kind.Todo -> RalvoliaIcons.actionCheck
    TalkDraft.Kind.Schedule -> RalvoliaIcons.actionClock
    TalkDraft.Kind.Spark -> RalvoliaIcons.categoryIdea
}

// Title row with the options button, its dropdown menu, and the close button.
@Composable
private fun TalkHeader(
    state: TalkUiState,
    actions: TalkActions,
) {
    val colors = RalvoliaTheme.colors
    // menuOpen lives only in this composition. Every menu item sets it back to false before
    // invoking its action, so the menu never stays open over the next screen state.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.talk_title),
            style = ralvoliaDisplayHeading(27),
            color = colors.ink,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.weight(1f))
        // The options button and its DropdownMenu share this Box, so the menu anchors to the
        // button rather than to the row.
        Box(contentAlignment = Alignment.TopStart) {
            val optionsLabel = stringResource(R.string.talk_options)
            // A 48dp clickable circle provides the touch target. The spoken label is attached to
            // this box, where the click is handled.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(role = Role.Button) { menuOpen = true }
                    .semantics { contentDescription = optionsLabel },
                contentAlignment = Alignment.Center,
            ) {
                RalvoliaIcon(R.drawable.talk_ic_more, tint = colors.ink, size = 22.dp)
            }
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                containerColor = colors.card,
            ) {
                Text(
                    text = stringResource(R.string.talk_sort_as),
                    style = TalkText.footnote,
                    color = colors.muted,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
                // There is one item per TalkSort entry, and a check mark appears next to the sort
                // the state currently holds.
                TalkSort.entries.forEach { sort ->
                    TalkMenuItem(
                        text = stringResource(sort.titleRes()),
                        selected = state.sort == sort,
                        onClick = { menuOpen = false; actions.onChangeSort(sort) },
                    )
                }
                HorizontalDivider(color = colors.muted.copy(alpha = 0.16f))
                // Passing selected = null omits the leading icon slot entirely. Passing false
                // would keep an empty 20dp slot.
                TalkMenuItem(
                    text = stringResource(R.string.talk_past_questions),
                    selected = null,
                    onClick = { menuOpen = false; actions.onOpenPastQuestions() },
                )
                // Both labels call the same onOpenFindOrCreate. The caller decides which direction
                // to switch based on its own finding flag.
                TalkMenuItem(
                    text = stringResource(
                        if (state.finding) R.string.talk_create else R.string.talk_find_and_edit,
                    ),
                    selected = null,
                    onClick = { menuOpen = false; actions.onOpenFindOrCreate() },
                )
            }
        }
        // Close button — plain text, no chrome.
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .widthIn(min = 48.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = actions.onClose)
                .padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The close button is text only, in a box at least 48 by 48dp so it still meets the
            // touch size.
            Text(
                text = stringResource(R.string.talk_close),
                style = TalkText.subheadline,
                color = colors.ink,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

    /**
     * This reads the boolean state directly through value.
     */
    private fun MutableState<Boolean>.isVisible(): Boolean = value

    /**
     * This writes the boolean state. A false write closes whichever menu holds this state.
     */
    private fun MutableState<Boolean>.withVisibility(value: Boolean) {
        this.value = value
    }

    /**
     * The menu is closed before the sort change is reported, the same order the header's inline
     * menu lambdas use.
     */
    private fun TalkActions.selectSort(sort: TalkSort, isSortMenuOpen: MutableState<Boolean>) {
        isSortMenuOpen.withVisibility(false)
        onChangeSort(sort)
    }

    /**
     * This closes the menu, then reports the request to open past questions.
     */
    private fun TalkActions.viewHistory(isSortMenuOpen: MutableState<Boolean>) {
        isSortMenuOpen.withVisibility(false)
        onOpenPastQuestions()
    }

    /**
     * This closes the menu, then reports the switch between finding and creating.
     */
    private fun TalkActions.toggleFinding(isSortMenuOpen: MutableState<Boolean>) {
        isSortMenuOpen.withVisibility(false)
        onOpenFindOrCreate()
    }

/**
 * selected is three-valued. With null, no icon slot is drawn. With false, an empty slot is drawn.
 * With true, a check mark is drawn.
 */
@Composable
private fun TalkMenuItem(text: String, selected: Boolean? = null, onClick: () -> Unit) {
    val colors = RalvoliaTheme.colors
    DropdownMenuItem(
        text = { Text(text, style = TalkText.body, color = colors.ink) },
        onClick = onClick,
        leadingIcon = selected?.let { chosen ->
            {
                // The box keeps the icon slot sized even when the item is not selected.
                Box(Modifier.size(20.dp)) {
                    // Only a true selection draws the check. The icon has no content description
                    // because the item text already names the option.
                    if (chosen) {
                        Icon(Icons.Filled.Check, contentDescription = null, tint = colors.ink, modifier = Modifier.size(20.dp))
                    }
                }
            }
        },
    )
}

// Listening region: a row of bars that animate while recording, plus a status line.
@Composable
private fun TalkListeningRegion(state: TalkUiState, levelOverride: Float?) {
    val colors = RalvoliaTheme.colors
    // With reduced motion the bars stay at their base heights, even while recording.
    val activeWave = state.isRecording && !state.reduceMotion
    // The infinite transition is created on every composition. The bars ignore it unless
    // activeWave is true.
    val infinite = rememberInfiniteTransition(label = "talk-wave")
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(750, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "talk-wave-phase",
    )
    // Processing takes precedence over recording. While both flags are set, the status reads as
    // organizing.
    val statusText = stringResource(
        when {
            state.processing -> R.string.talk_organizing
            state.isRecording -> R.string.talk_listening
            else -> R.string.talk_ready_to_listen
        }
    )
    // Clearing semantics hides the bars from accessibility services, so they announce only the
    // status line.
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
            // Each bar's height lies between a base and a top value fixed by its index. For index
            // 2: base = 12 + 14 % 23 = 26 and top = 12 + 34 % 47 = 46. At phase 0.5 the bar is 26
            // + 20 × 0.5 = 36dp tall.
            repeat(13) { index ->
                val base = 12 + (index * 7 % 23)
                val top = 12 + (index * 17 % 47)
                // The animated phase is only read while the wave is active.
                val height = if (activeWave) base + (top - base) * (levelOverride ?: phase) else base.toFloat()
                // Bars at indices 0, 3, 6, 9 and 12 are drawn at 0.9 alpha. The rest are drawn at
                // 0.65 alpha.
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
    // The requester is remembered, so the same instance stays attached to the field across
    // recompositions.
    val focus = remember { androidx.compose.ui.focus.FocusRequester() }
    // The effect restarts whenever the counter changes. A value of 0 never requests focus, while
    // each new positive value does. runCatching absorbs any exception from requestFocus, so a
    // failed request leaves the field unfocused instead of crashing.
    LaunchedEffect(focusTyping) {
        if (focusTyping > 0) runCatching { focus.requestFocus() }
    }
    BasicTextField(
        value = text,
        onValueChange = onChange,
        textStyle = TalkText.body.copy(color = colors.ink),
        cursorBrush = SolidColor(colors.accent),
        modifier = Modifier
            .padding(top = 26.dp)
            .fillMaxSize()
            .clip(TalkBubbleShape)
            .background(colors.card)
            .padding(12.dp)
            .focusRequester(focus),
    )
}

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
        // An empty transcript still selects this region in TalkContent, because that check is only
        // for non-null. The user bubble is simply omitted.
        if (!transcript.isNullOrEmpty()) {
            // The merged semantics announce this formatted sentence in place of the bubble's raw
            // text.
            val youSaid = stringResource(R.string.talk_you_said, transcript)
            TalkUserBubble(
                text = transcript,
                modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = youSaid },
            )
        }
        val reply = state.reply
        when {
            // The organizing text shows only when processing has produced nothing yet: no drafts,
            // no reply and no answer.
            state.processing && state.drafts.isEmpty() && reply == null && state.answer == null ->
                Text(
                    text = stringResource(R.string.talk_organizing),
                    style = TalkText.callout,
                    color = colors.muted,
                )
            // An answer outranks both a reply and drafts. Any reply is not shown while an answer
            // is present.
            state.answer != null -> {
                // A question was answered: show the answer, with any drafts below it.
                AskAnswerCard(answer = state.answer, onOpenRecording = actions.onOpenRecording)
                if (state.drafts.isNotEmpty()) {
                    TalkDraftReview(state.drafts, actions.onDraftChange)
                }
            }
            // A reply outranks drafts. While a reply is set, drafts are hidden and no retry
            // control appears here.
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
            // Drafts without an answer or reply get the review panel followed by a retry control.
            state.drafts.isNotEmpty() -> {
                TalkDraftReview(state.drafts, actions.onDraftChange)
                // Retry is disabled and faded to 0.45 alpha while processing, so a restart cannot
                // interrupt a request in flight.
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

// Review panel that lists drafts under a summary line, each followed by a hairline.
@Composable
private fun TalkDraftReview(drafts: List<TalkDraft>, onChange: (TalkDraft) -> Unit) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card.copy(alpha = 0.8f), TalkBubbleShape)
            .padding(17.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The summary line counts drafts per kind. Callers here only pass non-empty lists.
        Text(foundSummary(drafts), color = colors.ink, style = TalkText.callout, fontWeight = FontWeight.Medium)
        Text(stringResource(R.string.talk_review_before_adding), color = colors.muted, style = TalkText.footnote)
        // The hairline under the header is slightly stronger (0.16) than the separators between
        // rows (0.12).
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
    val parts = TalkDrafts.counts(drafts).map { "${it.count} ${stringResource(it.kind.titleRes())}" }
    return stringResource(R.string.talk_found) + " " + parts.joinToString(" · ")
}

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
            RalvoliaIcon(icon = draft.kind.icon(), size = 16.dp, tint = colors.muted)
        }
        Column(modifier = Modifier.weight(1f)) {
            // Changing the kind copies the draft with only kind replaced. The date and time
            // survive the switch, even though a Spark row hides them.
            TalkKindMenu(kind = draft.kind, onSelect = { draft.onKindChange(onChange, it) })
            TalkPlainField(
                value = draft.title,
                onChange = { onChange(draft.copy(title = it)) },
                placeholder = stringResource(R.string.talk_field_title),
                style = TalkText.body,
            )
            when (draft.kind) {
                TalkDraft.Kind.Spark -> Unit
                TalkDraft.Kind.Todo -> FlowRow(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    TalkDateField(
                        value = draft.date,
                        onChange = { onChange(draft.copy(date = it)) },
                        placeholder = stringResource(R.string.talk_field_date_optional),
                        clearable = true,
                    )
                    TalkPriorityMenu(
                        priority = draft.todoPriority,
                        onSelect = { draft.onPriorityChange(onChange, it) },
                    )
                }
                // For a Schedule, neither the date nor the start time offers clearing.
                TalkDraft.Kind.Schedule -> {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                        TalkDateField(
                            value = draft.date,
                            onChange = { onChange(draft.copy(date = it)) },
                            placeholder = stringResource(R.string.talk_field_date),
                            clearable = false,
                        )
                        TalkTimeField(
                            value = draft.time,
                            onChange = { onChange(draft.copy(time = it)) },
                            placeholder = stringResource(R.string.talk_field_start_time),
                            clearable = false,
                        )
                    }
                    // An empty time string shows a muted note under the fields. A time containing
                    // only whitespace does not trigger the note.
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

// ─── Category + field bindings ───────────────────────────────────────

private fun TalkDraft.onKindChange(
    setDraft: (TalkDraft) -> Unit,
    kind: TalkDraft.Kind,
) = setDraft(copy(kind = kind))

/**
 * Each binding replaces one field through copy and passes the new draft to setDraft.
 */
private fun TalkDraft.onTitleChange(
    setDraft: (TalkDraft) -> Unit,
    title: String,
) = setDraft(copy(title = title))

/**
 * The description is stored in the content field.
 */
private fun TalkDraft.onDescriptionChange(
    setDraft: (TalkDraft) -> Unit,
    description: String,
) = setDraft(copy(content = description))

/**
 * The due date is stored in the shared date field used by the date picker rows.
 */
private fun TalkDraft.onDueDateChange(
    setDraft: (TalkDraft) -> Unit,
    dueDate: String,
) = setDraft(copy(date = dueDate))

/**
 * Location also writes content, the same field the description uses. A draft keeps whichever of
 * the two was written last.
 */
private fun TalkDraft.onLocationChange(
    setDraft: (TalkDraft) -> Unit,
    location: String,
) = setDraft(copy(content = location))

/**
 * The enum's rawValue is stored, not the enum itself.
 */
private fun TalkDraft.onPriorityChange(
    setDraft: (TalkDraft) -> Unit,
    priority: TodoPriority,
) = setDraft(copy(priority = priority.rawValue))

// ─── Controls ─────────────────────────────────────────────────────────

/**
 * The category picker as a small menu: the current category rendered
 * muted with a chevron, the options listed on tap.
 */
@Composable
private fun TalkKindMenu(
    kind: TalkDraft.Kind,
    onSelect: (TalkDraft.Kind) -> Unit,
) {
    val colors = RalvoliaTheme.colors
    var expanded by remember { mutableStateOf(false) }
    val current = stringResource(kind.titleRes())
    val menuDescription =
        "${
            stringResource(ai.ralvolia.feature.talk.R.string.talk_category)
        } $current"
    Box {
        Row(
            modifier =
                Modifier
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button) { expanded = true }
                    .clearAndSetSemantics {
                        contentDescription = menuDescription
                    },
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = current,
                style = TalkText.footnote,
                fontWeight = FontWeight.SemiBold,
                color = colors.muted,
            )
            RalvoliaIcon(
                icon = RalvoliaIcons.actionChevronDown,
                size = 12.dp,
                tint = colors.muted,
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = colors.card,
        ) {
            // The category menu lists every kind and checks the current one. Choosing closes the
            // menu before onSelect runs.
            TalkDraft.Kind.entries.forEach { entry ->
                TalkMenuItem(
                    text = stringResource(entry.titleRes()),
                    selected = entry == kind,
                    onClick = {
                        expanded = false
                        onSelect(entry)
                    },
                )
            }
        }
    }
}

/**
 * Section titles label the current value on the closed button. Option titles label the entries
 * inside the open menu.
 */
private fun TodoPriority.sectionTitleRes(): Int =
    when (this) {
        TodoPriority.HIGH -> R.string.talk_priority_section_high
        TodoPriority.MEDIUM -> R.string.talk_priority_section_medium
        TodoPriority.LOW -> R.string.talk_priority_section_low
        TodoPriority.NONE -> R.string.talk_priority_section_none
    }

/**
 * These are the option labels shown in the open priority menu.
 */
private fun TodoPriority.optionTitleRes(): Int =
    when (this) {
        TodoPriority.HIGH -> R.string.talk_priority_option_high
        TodoPriority.MEDIUM -> R.string.talk_priority_option_medium
        TodoPriority.LOW -> R.string.talk_priority_option_low
        TodoPriority.NONE -> R.string.talk_priority_option_none
    }

/**
 * A NONE priority still gets an icon, so the button row keeps the same shape for every value.
 */
private fun TodoPriority.icon(): Int =
    when (this) {
        TodoPriority.HIGH -> RalvoliaIcons.priorityHigh
        TodoPriority.MEDIUM -> RalvoliaIcons.priorityMedium
        TodoPriority.LOW -> RalvoliaIcons.priorityLow
        TodoPriority.NONE -> RalvoliaIcons.priorityUnset
    }

@Composable
private fun TalkPriorityMenu(
    priority: TodoPriority,
    onSelect: (TodoPriority) -> Unit,
) {
    val colors = RalvoliaTheme.colors
    var expanded by remember { mutableStateOf(false) }
    val sectionTitle = stringResource(priority.sectionTitleRes())
    // The spoken label joins the priority word and the current section title with a space.
    val priorityLabel = stringResource(R.string.talk_priority) + " " + sectionTitle
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button) { expanded = true }
                .clearAndSetSemantics { contentDescription = priorityLabel },
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RalvoliaIcon(priority.icon(), size = 14.dp, tint = colors.muted)
            Text(text = sectionTitle, style = TalkText.footnote, color = colors.muted)
            RalvoliaIcon(
                RalvoliaIcons.actionChevronDown,
                size = 12.dp,
                tint = colors.muted,
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = colors.card,
        ) {
            TodoPriority.menuOrder.forEach { item ->
                val title = stringResource(item.optionTitleRes())
                TalkMenuItem(
                    title,
                    item == priority,
                ) {
                    // Close the menu before reporting the choice.
                    expanded = false
                    onSelect(item)
                }
            }
        }
    }
}

/**
 * Text field without a container, drawn in the theme's ink colour with an accent cursor
 * and at least 48dp tall.
 */
@Composable
private fun TalkPlainField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    val resolvedStyle = style.copy(color = colors.ink)
    BasicTextField(
        value = value,
        onValueChange = onChange,
        textStyle = resolvedStyle,
        cursorBrush = SolidColor(colors.accent),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        decorationBox = { inner ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The placeholder is a sibling of the inner field inside a Row. While the value is
                // empty, both sit side by side with the placeholder first. It disappears once any
                // character, including a space, is typed.
                if (value.isEmpty()) {
                    // The placeholder uses the caller's style unchanged, with only the colour
                    // overridden to muted.
                    Text(text = placeholder, style = style, color = colors.muted)
                }
                inner()
            }
        },
    )
}

@Composable
private fun TalkFindRegion(
    state: TalkUiState,
    actions: TalkActions,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                // Top inset of the content slot.
                .padding(top = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The search field's placeholder follows the current sort, so the prompt names the kind
        // being searched.
        TalkPlainField(
            value = state.searchText,
            onChange = actions.onSearchChange,
            placeholder =
                stringResource(
                    when (state.sort) {
                        TalkSort.Todo -> R.string.talk_search_todo
                        TalkSort.Schedule -> R.string.talk_search_schedule
                        TalkSort.Spark -> R.string.talk_search_spark
                    },
                ),
            style = TalkText.body,
            modifier =
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.card)
                    .padding(horizontal = 12.dp),
        )
        // While a row is being edited, the inline editor takes the place of
        // the find row list.
        state.editing?.let { edit ->
            TalkFindEditor(this, edit, state.sort, state.processing, actions)
        } ?: run {
            // Flat list of find rows.
            state.findRows.forEach { row ->
                val onClick =
                    remember(actions, row) { { actions.onSelectRow(row.id) } }
                // A plain press row: tap feedback is the ripple.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable(role = Role.Button, onClick = onClick),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        text = row.label,
                        style = TalkText.body,
                        color = colors.ink,
                    )
                }
            }
        }
    }
}

/**
 * This emits its children directly into the caller's Column, which is why the find region calls it
 * from inside its own Column.
 */
@Composable
private fun TalkFindEditor(
    scope: ColumnScope,
    edit: TalkEdit,
    sort: TalkSort,
    processing: Boolean,
    actions: TalkActions,
) {
    // Every field change goes through onEditChange with a copied TalkEdit. Nothing is saved until
    // onSaveEdit runs.
    val colors = RalvoliaTheme.colors
    androidx.compose.material3.Text(
        stringResource(R.string.talk_editing_selected),
        style = TalkText.footnote, color = colors.muted,
    )
    TalkPlainField(
        value = edit.title,
        onChange = remember(edit, actions) {
            { value: String -> actions.onEditChange(edit.copy(title = value)) }
        },
        placeholder = stringResource(R.string.talk_field_title),
        style = TalkText.body,
    )
    TalkPlainField(
        value = edit.content,
        onChange = remember(edit, actions) {
            { value: String -> actions.onEditChange(edit.copy(content = value)) }
        },
        placeholder = stringResource(R.string.talk_field_details),
        style = TalkText.body,
    )
    if (sort != TalkSort.Spark) {
        TalkDateField(
            value = edit.date,
            placeholder = stringResource(R.string.talk_field_date),
            clearable = sort == TalkSort.Todo,
            style = TalkText.body,
            onChange = remember(edit, actions) {
                { value: String -> actions.onEditChange(edit.copy(date = value)) }
            },
        )
    }
    // A start time appears only for Schedule. Here it is optional and can be cleared, unlike the
    // draft row.
    if (sort == TalkSort.Schedule) {
        TalkTimeField(
            value = edit.time,
            placeholder = stringResource(R.string.talk_field_start_time_optional),
            clearable = true,
            style = TalkText.body,
            onChange = remember(edit, actions) {
                { value: String -> actions.onEditChange(edit.copy(time = value)) }
            },
        )
    }
    // A blank title disables saving. For example, a title of three spaces keeps Save faded and
    // unclickable.
    val saveEnabled = !processing && edit.title.isNotBlank()
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button, onClick = actions.onCancelEdit),
            contentAlignment = Alignment.CenterStart,
        ) {
            androidx.compose.material3.Text(
                stringResource(R.string.talk_cancel),
                style = TalkText.callout, color = colors.ink, fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        // Opacity fades when saving is disabled.
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .clickable(enabled = saveEnabled, role = Role.Button, onClick = actions.onSaveEdit)
                .alpha(if (saveEnabled) 1f else 0.45f),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The label switches to the saving text while processing. The button is also disabled
            // during that time through saveEnabled.
            androidx.compose.material3.Text(
                stringResource(if (processing) R.string.talk_saving else R.string.talk_save_changes),
                style = TalkText.callout, color = colors.ink, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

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
        // The when must cover every TalkPrimaryLabel case. The same string feeds both
        // primary-button branches below.
        val primaryLabel = when (state.primaryLabel) {
            TalkPrimaryLabel.Organizing -> R.string.talk_organizing
            TalkPrimaryLabel.Add -> R.string.talk_add
            TalkPrimaryLabel.AddAll -> R.string.talk_add_all
            TalkPrimaryLabel.Send -> R.string.talk_send
            TalkPrimaryLabel.Done -> R.string.talk_done
        }
        val primaryText = stringResource(primaryLabel)
        // There are three layouts. With a transcript and drafts, only the primary button shows.
        // With a transcript and no drafts, type and restart buttons show. With no transcript, a
        // voice/typing toggle and the primary button show.
        if (state.transcript != null && state.drafts.isNotEmpty()) {
            TalkCapsuleButton(
                text = primaryText,
                onClick = actions.onPrimary,
                prominent = true,
                enabled = !state.processing && state.isAuthenticated,
            )
        } else if (state.transcript != null) {
            TalkCapsuleButton(
                text = stringResource(R.string.talk_type),
                onClick = actions.onTypeInstead,
                prominent = false,
                enabled = !state.processing,
                icon = R.drawable.talk_ic_text_cursor,
            )
            // The restart label reads as organizing while processing, as retry when there is no
            // answer, and as ask-another once an answer exists.
            TalkCapsuleButton(
                text = stringResource(
                    if (state.processing) R.string.talk_organizing
                    else if (state.answer == null) R.string.talk_retry
                    else R.string.talk_ask_another,
                ),
                onClick = actions.onRestart,
                prominent = true,
                enabled = !state.processing,
            )
        } else {
            // No enabled value is passed, so the toggle keeps TalkCapsuleButton's default,
            // whatever the processing or sign-in state.
            TalkCapsuleButton(
                text = stringResource(if (state.isTyping) R.string.talk_voice else R.string.talk_type),
                onClick = actions.onToggleTyping,
                prominent = false,
                icon = if (state.isTyping) RalvoliaIcons.actionWaveform else R.drawable.talk_ic_text_cursor,
            )
            // While typing, the primary button also needs non-blank text. With typedText "  ", it
            // stays disabled even when signed in and idle.
            TalkCapsuleButton(
                text = primaryText,
                onClick = actions.onPrimary,
                prominent = true,
                enabled = !state.processing &&
                    state.isAuthenticated &&
                    (!state.isTyping || state.typedText.isNotBlank()),
            )
        }
    }
}
