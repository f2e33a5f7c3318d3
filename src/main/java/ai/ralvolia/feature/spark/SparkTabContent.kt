/*
 * Renders the idea list screen: a pull-to-refresh list with status notices on top, then a loading
 * card, an empty state or one card per idea, with voice capture controls below the list when
 * usesGlobalShell is false. Every value comes from a SparkTabUiState snapshot and every gesture
 * goes to a SparkTabActions callback, so the only state kept here is each row's menu-open flag. A
 * row opens its idea on tap and shows an open/delete menu on long press, and delete is disabled
 * while that idea's id is in mutatingIds. Dates go through sparkDisplayDate, which formats ISO
 * instants for the locale and otherwise shows the raw text.
 */
package ai.ralvolia.feature.spark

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
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import ai.ralvolia.network.models.IdeaItem
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Stateless entry point: nothing changes on screen until the caller supplies a new state, since
 * every callback only reports the gesture to actions.
 */
@Composable
fun SparkTabContent(
    state: SparkTabUiState,
    actions: SparkTabActions,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the refreshable list only the height left after the bottom controls are
        // measured, so the controls stay visible under it instead of being pushed off screen.
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = actions.onRefresh,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // contentPadding sets no bottom inset, so the gap after the last card comes only from
            // that card's own bottom padding.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = RalvoliaLayout.pageHorizontalInset,
                    top = RalvoliaSpacing.sm,
                    end = RalvoliaLayout.pageHorizontalInset,
                ),
            ) {
                // Both notices can show together, pending first. All keys in this list must be
                // unique, so an idea id equal to one of the literal keys used here ("pending",
                // "error", "loading", "empty") would make LazyColumn throw.
                if (state.showsPendingNotice) {
                    item(key = "pending") {
                        InlineNotice(
                            message = stringResource(R.string.spark_pending_warning),
                            tone = NoticeTone.Warning,
                            modifier = Modifier.padding(bottom = RalvoliaSpacing.lg),
                        )
                    }
                }
                if (state.showsSyncError) {
                    item(key = "error") {
                        InlineNotice(
                            message = stringResource(R.string.spark_sync_error),
                            tone = NoticeTone.Warning,
                            modifier = Modifier.padding(bottom = RalvoliaSpacing.lg),
                            onRetry = actions.onRetrySync,
                        )
                    }
                }

                when {
                    // Branch order matters: the loading card appears only while nothing is listed
                    // yet. For example, isLoading true with three ideas already in state skips
                    // this branch and keeps the three cards visible during the reload.
                    state.isLoading && state.ideas.isEmpty() -> {
                        item(key = "loading") {
                            SparkLoadingCard()
                        }
                    }
                    // Reached only when ideas is empty and isLoading is false, such as after a
                    // load that returned no ideas.
                    state.ideas.isEmpty() -> {
                        item(key = "empty") {
                            SparkEmptyState()
                        }
                    }
                    else -> {
                        // Keying by id keeps each row's remembered menu flag attached to its own
                        // idea when other ideas are inserted or removed.
                        items(
                            items = state.ideas,
                            key = IdeaItem::id,
                        ) { item ->
                            SparkIdeaItem(
                                item = item,
                                canDelete = !state.mutatingIds.contains(item.id),
                                actions = actions,
                            )
                        }
                    }
                }
            }
        }

        // With usesGlobalShell true nothing is drawn after the list, which then takes the whole
        // column height.
        if (!state.usesGlobalShell) {
            SparkBottomControls(
                state = state,
                actions = actions,
            )
        }
    }
}

/**
 * Placeholder card with a spinner and label; heightIn keeps the row at least the prominent control
 * height.
 */
@Composable
private fun SparkLoadingCard() {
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
                text = stringResource(R.string.spark_loading),
                style = RalvoliaTextStyles.body,
                color = colors.contentSecondary,
            )
        }
    }
}

/**
 * Card shown for an empty, not-loading list; the icon has no content description because the title
 * and message text carry its meaning.
 */
@Composable
private fun SparkEmptyState() {
    val colors = RalvoliaTheme.colors
    QuietCard(
        modifier = Modifier.padding(bottom = RalvoliaSpacing.lg),
        emphasis = QuietCardEmphasis.Strong,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
        ) {
            Icon(
                painter = painterResource(R.drawable.spark_ic_lightbulb),
                contentDescription = null,
                modifier = Modifier.size(RalvoliaLayout.iconLarge),
                tint = colors.accent,
            )
            Text(
                text = stringResource(R.string.spark_empty_title),
                style = RalvoliaTextStyles.cardTitle,
                color = colors.contentPrimary,
            )
            Text(
                text = stringResource(R.string.spark_empty_message),
                style = RalvoliaTextStyles.body,
                color = colors.contentSecondary,
            )
        }
    }
}

/**
 * One idea row. combinedClickable needs the ExperimentalFoundationApi opt-in, and menuExpanded
 * lives in this row's composition, so each row tracks its own menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SparkIdeaItem(
    item: IdeaItem,
    canDelete: Boolean,
    actions: SparkTabActions,
) {
    val colors = RalvoliaTheme.colors
    var menuExpanded by remember { mutableStateOf(false) }
    val openActionLabel = stringResource(R.string.spark_action_open)

    // The Box makes the card the anchor, so the DropdownMenu pops up at this row rather than
    // elsewhere on the screen.
    Box(modifier = Modifier.padding(bottom = RalvoliaSpacing.md)) {
        // Tap opens the idea; long press shows the action menu.
        SparkIdeaCard(
            item = item,
            modifier = Modifier
                .clip(RoundedCornerShape(RalvoliaRadius.lg))
                .combinedClickable(
                    onClickLabel = openActionLabel,
                    role = Role.Button,
                    onClick = { actions.onOpen(item) },
                    onLongClick = { menuExpanded = true },
                ),
        )

        // onDismissRequest clears the flag on an outside tap or back press; each item below also
        // clears it before calling its action, so choosing an entry closes the menu.
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
            containerColor = colors.card,
        ) {
            DropdownMenuItem(
                text = {
                    Text(
                        text = stringResource(R.string.spark_action_open),
                        style = RalvoliaTextStyles.body,
                    )
                },
                onClick = {
                    menuExpanded = false
                    actions.onOpen(item)
                },
                leadingIcon = {
                    Icon(
                        painter = painterResource(R.drawable.spark_ic_external_link),
                        contentDescription = null,
                        modifier = Modifier.size(RalvoliaLayout.iconRegular),
                    )
                },
            )
            // Delete is tinted with the danger color; with canDelete false the entry is disabled
            // and its onClick does not run.
            DropdownMenuItem(
                text = {
                    Text(
                        text = stringResource(R.string.spark_action_delete),
                        style = RalvoliaTextStyles.body,
                    )
                },
                onClick = {
                    menuExpanded = false
                    actions.onDelete(item)
                },
                leadingIcon = {
                    Icon(
                        painter = painterResource(R.drawable.spark_ic_trash_2),
                        contentDescription = null,
                        modifier = Modifier.size(RalvoliaLayout.iconRegular),
                    )
                },
                enabled = canDelete,
                colors = MenuDefaults.itemColors(
                    textColor = colors.danger,
                    leadingIconColor = colors.danger,
                ),
            )
        }
    }
}

/**
 * Card body in three parts: heading row, optional content preview, optional date. locales[0] is
 * the first configured locale, passed on for date formatting.
 */
@Composable
private fun SparkIdeaCard(
    item: IdeaItem,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    val locale = LocalConfiguration.current.locales[0]

    QuietCard(modifier = modifier) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            RalvoliaIcon(
                icon = RalvoliaIcons.categoryIdea,
                tint = colors.accent,
                size = 18.dp,
                modifier = Modifier.padding(top = 3.dp),
            )
            // An empty title falls back to the content as heading; for example title "" and
            // content "Buy milk" shows "Buy milk" in the heading style.
            Text(
                text = item.title.ifEmpty { item.content },
                style = ralvoliaDisplayHeading(18),
                color = colors.contentPrimary,
                modifier = Modifier.weight(1f),
            )
        }

        // The preview needs non-empty content that differs from the title, and it is clamped to
        // two lines ending in an ellipsis.
        if (item.content.isNotEmpty() && item.content != item.title) {
            Text(
                text = item.content,
                style = RalvoliaTextStyles.body,
                color = colors.contentSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // An empty date string shows no date line; any other value is passed through
        // sparkDisplayDate.
        if (item.date.isNotEmpty()) {
            Text(
                text = sparkDisplayDate(
                    raw = item.date,
                    locale = locale,
                ),
                style = RalvoliaTextStyles.caption,
                color = colors.contentSecondary,
            )
        }
    }
}

/**
 * Parses raw with Instant.parse, which expects ISO-8601 instant text such as the form ending in Z,
 * converts it to zone and formats it with a medium date and short time in locale. zone defaults to
 * the device zone; passing a fixed zone gives the same output on any device.
 */
fun sparkDisplayDate(
    raw: String,
    locale: Locale,
    zone: ZoneId = ZoneId.systemDefault(),
): String =
    try {
        val instant = Instant.parse(raw)
        val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(locale)
            .withZone(zone)
        formatter.format(instant)
    } catch (_: DateTimeParseException) {
        raw
    }

/**
 * Right-aligned controls: an optional discard link stacked above either the voice button or the
 * processing capsule.
 */
@Composable
private fun SparkBottomControls(
    state: SparkTabUiState,
    actions: SparkTabActions,
) {
    val colors = RalvoliaTheme.colors

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = RalvoliaLayout.pageHorizontalInset)
            .padding(top = RalvoliaSpacing.sm, bottom = RalvoliaSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        horizontalAlignment = Alignment.End,
    ) {
        // The discard link needs a retry capture to exist and is hidden while the phase is
        // Processing.
        if (state.hasRetryCapture && state.voicePhase != SparkVoicePhase.Processing) {
            // heightIn with minimumTouchTarget gives the small caption at least touch-target
            // height, and the horizontal padding widens its tap area.
            Box(
                modifier = Modifier
                    .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                    .clickable(role = Role.Button, onClick = actions.onDiscardCapture)
                    .padding(horizontal = RalvoliaSpacing.sm),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.spark_voice_discard),
                    style = RalvoliaTextStyles.caption,
                    color = colors.danger,
                )
            }
        }

        // Processing swaps the button for a capsule that is given no click handler, so no voice
        // tap is possible in that phase.
        when (state.voicePhase) {
            SparkVoicePhase.Processing -> {
                SparkVoiceProcessingCapsule(
                    title = stringResource(R.string.spark_voice_organizing),
                )
            }
            else -> {
                val isRecording = state.voicePhase == SparkVoicePhase.Recording
                val isStarting = state.voicePhase == SparkVoicePhase.Starting
                // First match wins: recording, starting, retry capture, online, offline. For
                // example, a phase other than Recording or Starting with hasRetryCapture true and
                // isOnline false shows the waiting-for-network label rather than the offline one.
                val label =
                    when {
                        isRecording -> stringResource(R.string.spark_voice_stop)
                        isStarting -> stringResource(R.string.spark_voice_starting)
                        state.hasRetryCapture ->
                            if (state.isOnline) {
                                stringResource(R.string.spark_voice_retry)
                            } else {
                                stringResource(R.string.spark_voice_waiting_for_network)
                            }
                        state.isOnline -> stringResource(R.string.spark_voice_start)
                        else -> stringResource(R.string.spark_voice_offline)
                    }
                // Recording keeps the button enabled even offline so a recording can still be
                // stopped; otherwise it needs isOnline and not Starting. For example, Recording
                // offline is enabled, Starting online is disabled, and any other phase offline is
                // disabled while showing its offline or waiting label. Every tap goes to the same
                // onVoice callback whatever the phase.
                SparkVoiceEntryButton(
                    title = label,
                    isRecording = isRecording,
                    isEnabled = isRecording || (state.isOnline && !isStarting),
                    onClick = actions.onVoice,
                )
            }
        }
    }
}
