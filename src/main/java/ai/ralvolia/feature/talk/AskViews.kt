/*
 * Compose screens for asking questions of one's records: a row for each cited source, an answer
 * card, a paged list of past questions, and a detail screen for one past question. Data comes in
 * as AskAnswer values or an AskHistoryUiState, and every user intent leaves through callbacks or
 * AskHistoryActions, so no function here loads, deletes or navigates itself. AskAnswerCard is
 * built from AskSourceRow, and the detail screen reuses that card under the question bubble. Both
 * screens share the private top bar, and the list screen also uses the private text button. Dates
 * go through AskFormat with the locale read from the current configuration.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.minimumTouchTarget
import ai.ralvolia.designsystem.R as I18nR
import ai.ralvolia.network.models.AskAnswer
import ai.ralvolia.network.models.AskSource
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch

// Ask-your-records views: source rows and answer card, the past-questions list screen
// and its detail screen.
//
// Swipe-to-delete on the history list uses Material3's [SwipeToDismissBox].

/** Current locale, read inside composition for locale-sensitive date formatting. */
@Composable
private fun currentLocale(): Locale = LocalConfiguration.current.locales[0]

/**
 * Draws one source as an icon, a title, a kind-and-day line and an optional quote, and lets the
 * row open a recording only when the source is one.
 */
@Composable
fun AskSourceRow(
    source: AskSource,
    onOpenRecording: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    // Only a type of exactly "recording" makes the row tappable and adds the chevron and minimum
    // height; every other type, including unknown ones, gives a static row.
    val openable = source.type == "recording"
    val openLabel = stringResource(R.string.talk_ask_opens_recording)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (openable) {
                    // clickable already exposes a click action, and the extra semantics onClick
                    // gives that action the "opens recording" label for screen readers; both paths
                    // pass the same source.id to the callback.
                    Modifier
                        .clickable(role = Role.Button) { onOpenRecording(source.id) }
                        .semantics {
                            onClick(label = openLabel) {
                                onOpenRecording(source.id)
                                // Returning true reports to accessibility services that the action
                                // was handled.
                                true
                            }
                        }
                } else {
                    Modifier
                },
            )
            .heightIn(min = if (openable) 48.dp else 0.dp)
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 19×21dp slot keeps the 16dp icon centred, so titles line up across rows whatever
        // the icon's shape.
        Box(modifier = Modifier.size(19.dp, 21.dp), contentAlignment = Alignment.Center) {
            RalvoliaIcon(icon = AskFormat.icon(source.type), size = 16.dp, tint = colors.muted)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // An empty title shows an em dash, so the row never has a blank first line.
            Text(
                text = source.title.ifEmpty { "—" },
                style = TalkText.subheadline,
                color = colors.ink,
                fontWeight = FontWeight.Medium,
            )
            // The kind label comes from AskFormat.kind as a string resource and is joined to the
            // formatted day with a middle dot.
            Text(
                text = "${stringResource(AskFormat.kind(source.type))} · ${
                    AskFormat.day(
                        source.date,
                        currentLocale(),
                    )
                }",
                style = TalkText.footnote,
                color = colors.muted,
            )
            // The quote appears only when non-empty, wrapped in typographic quotes and cut to
            // three lines with an ellipsis.
            if (source.quote.isNotEmpty()) {
                Text(
                    text = "\u201C${source.quote}\u201D",
                    style = TalkText.footnote,
                    color = colors.muted,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (openable) {
            RalvoliaIcon(
                icon = RalvoliaIcons.actionChevronRight,
                size = 14.dp,
                tint = colors.muted,
                modifier = Modifier.padding(top = 3.dp),
            )
        }
    }
}

/**
 * Shows the answer text and, only when the answer was found, an attribution line, the source rows
 * and any details, each separated by hairlines.
 */
@Composable
fun AskAnswerCard(
    answer: AskAnswer,
    onOpenRecording: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    // The first page's sources are read as indices into answer.sources, and out-of-range ones are
    // dropped by getOrNull; with three sources and indices [2, 0, 7] this yields sources[2] then
    // sources[0]. No pages gives an empty list.
    val cited = answer.pages.firstOrNull()?.sources
        .orEmpty()
        .mapNotNull { answer.sources.getOrNull(it) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.card.copy(alpha = 0.8f), TalkBubbleShape)
            .padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A found answer is drawn in ink at medium weight and any other answer in muted colour at
        // normal weight, so a "nothing found" reply reads as secondary.
        Text(
            text = answer.answer,
            style = TalkText.callout,
            color = if (answer.found) colors.ink else colors.muted,
            fontWeight = if (answer.found) FontWeight.Medium else FontWeight.Normal,
        )
        // When found is false the card stops after the answer text, with no attribution, sources
        // or details, even if those lists are filled.
        if (answer.found) {
            Text(
                text = stringResource(R.string.talk_ask_from_records),
                modifier = Modifier.padding(top = 4.dp),
                style = TalkText.footnote,
                color = colors.muted,
            )
            TalkHairline(alpha = 0.16f)
            // Falls back to every source when the first page cites none or all of its indices were
            // out of range.
            val sources = cited.ifEmpty { answer.sources }
            for (source in sources) {
                AskSourceRow(source = source, onOpenRecording = onOpenRecording)
                // A hairline follows every row, the last one included, which also separates the
                // rows from the details heading.
                TalkHairline(alpha = 0.12f)
            }
            val details = answer.details
            if (details.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.talk_ask_details),
                    modifier = Modifier.padding(top = 6.dp),
                    style = TalkText.footnote,
                    color = colors.muted,
                )
                for (detail in details) {
                    Column(
                        modifier = Modifier.padding(vertical = 3.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = detail.text,
                            style = TalkText.subheadline,
                            color = colors.ink,
                        )
                        // Only the first source of each detail is named beneath it, and a detail
                        // with no sources shows its text alone.
                        detail.sources.firstOrNull()?.let { source ->
                            Text(
                                text = "${
                                    stringResource(
                                        AskFormat.kind(
                                            source.type,
                                        ),
                                    )
                                } · ${source.title}",
                                style = TalkText.footnote,
                                color = colors.muted,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A leading action, a centred title and a trailing action. */
@Composable
private fun AskTopBar(
    title: String,
    leading: @Composable () -> Unit,
    trailing: @Composable () -> Unit,
) {
    // Header with slots for a leading and a trailing action; the title is aligned to the centre of
    // the whole bar, not the space between the slots, so it stays centred whatever the slots hold.
    val colors = RalvoliaTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = 8.dp),
    ) {
        Box(modifier = Modifier.align(Alignment.CenterStart)) { leading() }
        // Marking the title as a heading lets screen-reader users jump straight to it.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .semantics { heading() },
            style = TalkText.body,
            color = colors.ink,
            fontWeight = FontWeight.SemiBold,
        )
        Box(modifier = Modifier.align(Alignment.CenterEnd)) { trailing() }
    }
}

/** A text-only button. */
@Composable
private fun AskTextButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    fontWeight: FontWeight = FontWeight.Normal,
) {
    // When disabled the click is switched off and the label drops to 45% alpha, which is the only
    // visual sign of the disabled state.
    val colors = RalvoliaTheme.colors
    Box(
        modifier = Modifier
            .minimumTouchTarget()
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = TalkText.body,
            color = colors.ink.copy(alpha = if (enabled) 1.0f else 0.45f),
            fontWeight = fontWeight,
        )
    }
}

/** The questions already asked. */
@Composable
fun AskHistoryContent(
    state: AskHistoryUiState,
    actions: AskHistoryActions,
    modifier: Modifier = Modifier,
) {
    // The list screen: a header with a close button over a pull-to-refresh list of error, empty,
    // row and load-more items, chosen from the state's fields.
    val colors = RalvoliaTheme.colors
    // safeDrawing insets keep the header and list clear of the system bars and display cutouts.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.paper)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        AskTopBar(
            title = stringResource(R.string.talk_past_questions),
            leading = {},
            trailing = {
                AskTextButton(
                    text = stringResource(R.string.talk_close),
                    onClick = actions.onClose,
                )
            },
        )

        // The pull indicator follows isRefreshing only; first-page loading uses the separate
        // centred spinner below.
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = actions.onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // The error item sits above the rows, so a failed load or delete shows its message
                // without hiding rows already loaded.
                state.error?.let { errKind ->
                    item(key = "error") {
                        val message = when (errKind) {
                            AskHistoryError.LoadFailed ->
                                stringResource(R.string.talk_ask_history_load_failed)
                            AskHistoryError.DeleteFailed ->
                                stringResource(R.string.talk_ask_history_delete_failed)
                        }
                        Text(
                            text = message,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 11.dp),
                            style = TalkText.subheadline,
                            color = colors.muted,
                        )
                    }
                }
                // The empty message needs no loading and no error, so it does not flash before the
                // first page arrives or hide a failed load.
                if (state.items.isEmpty() && !state.loading && state.error == null) {
                    item(key = "empty") {
                        Text(
                            text = stringResource(R.string.talk_ask_history_empty),
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 11.dp),
                            style = TalkText.callout,
                            color = colors.muted,
                        )
                    }
                }
                // Keying rows by id keeps each row's remembered swipe state with its own question
                // when items are added or removed.
                items(state.items, key = { it.id }) { item ->
                    AskHistorySwipeToDelete(
                        onDelete = { actions.onDelete(item) },
                    ) {
                        AskHistoryRow(item = item, onClick = { actions.onOpen(item.id) })
                    }
                }
                // Load-more appears only once some rows exist and loadedAll is false; while
                // loading it switches to the loading text and is disabled, so a second page
                // request cannot start from it.
                if (state.items.isNotEmpty() && !state.loadedAll) {
                    item(key = "more") {
                        Box(modifier = Modifier.padding(horizontal = 10.dp)) {
                            AskTextButton(
                                text = stringResource(
                                    if (state.loading) {
                                        R.string.talk_ask_loading
                                    } else {
                                        R.string.talk_ask_load_more
                                    },
                                ),
                                onClick = actions.onLoadMore,
                                enabled = !state.loading,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
            // The centred spinner is only for the first load with no rows; later pages show
            // progress through the load-more button text instead.
            if (state.loading && state.items.isEmpty()) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = colors.muted,
                )
            }
        }
    }
}

/** One past question, opening its detail on tap. */
@Composable
internal fun AskHistoryRow(item: AskAnswer, onClick: () -> Unit) {
    // A single list row: question and answer, each capped at two lines, then origin and asked
    // time, with a chevron pointing to the detail.
    val colors = RalvoliaTheme.colors
    // Only an origin of exactly "device" gets the device label; any other value, including an
    // empty one, is shown as from the app.
    val origin = stringResource(
        if (item.origin == "device") {
            R.string.talk_ask_origin_device
        } else {
            R.string.talk_ask_origin_app
        },
    )
    // The opaque paper background hides the red delete layer while the row rests, so that layer
    // shows only as the row is dragged aside.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.paper)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                text = item.question,
                style = TalkText.body,
                color = colors.ink,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = item.answer,
                style = TalkText.subheadline,
                color = if (item.found) colors.ink else colors.muted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The origin label and the AskFormat.asked time are joined with a middle dot on one
            // footnote line.
            Text(
                text = "$origin · ${AskFormat.asked(item.createdAt, currentLocale())}",
                style = TalkText.footnote,
                color = colors.muted,
            )
        }
        RalvoliaIcon(
            icon = RalvoliaIcons.actionChevronRight,
            size = 14.dp,
            tint = colors.muted,
        )
    }
}

/** Swipe-to-delete from the trailing edge, labelled for accessibility. */
@Composable
internal fun AskHistorySwipeToDelete(onDelete: () -> Unit, content: @Composable () -> Unit) {
    // Inside a keyed list item this swipe state is remembered per question, so one row's drag does
    // not carry over to another.
    val state = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()
    val colors = RalvoliaTheme.colors
    val label = stringResource(R.string.talk_ask_delete)
    // Only the end-to-start swipe is enabled, and a completed swipe reports the delete and then
    // resets; the row leaves the list only when the state stops listing that item.
    SwipeToDismissBox(
        state = state,
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = true,
        onDismiss = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) onDelete()
            // Bounce back rather than settling hidden.
            scope.launch { state.reset() }
        },
        modifier = Modifier.semantics { contentDescription = label },
        backgroundContent = {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.danger)
                    .padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no description because the text beside it already names the action.
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = null,
                    tint = colors.onAccent,
                    modifier = Modifier.size(20.dp),
                )
                // The same string is both the visible label here and the content description on
                // the swipe container.
                Text(
                    text = label,
                    style = TalkText.subheadline,
                    color = colors.onAccent,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        content = { content() },
    )
}

/**
 * Reading one past ask: the question as a user bubble, then the answer card and when it
 * was asked.
 */
@Composable
fun AskHistoryDetailContent(
    item: AskAnswer,
    onBack: () -> Unit,
    onOpenRecording: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Detail screen with a back control in the header's leading slot, then a scrolling column with
    // the question bubble, the answer card and the time the question was asked.
    val colors = RalvoliaTheme.colors
    // The back label comes from the shared design-system strings, not this feature's resources.
    val backLabel = stringResource(I18nR.string.common_back)
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.paper)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Back-to-list affordance in the leading slot.
        AskTopBar(
            title = "",
            leading = {
                Row(
                    modifier = Modifier
                        .minimumTouchTarget()
                        .clickable(role = Role.Button, onClick = onBack)
                        .semantics { contentDescription = backLabel }
                        .padding(horizontal = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RalvoliaIcon(
                        icon = RalvoliaIcons.actionChevronLeft,
                        size = 20.dp,
                        tint = colors.ink,
                    )
                    // The visible text names the list the back control returns to, while the row's
                    // content description gives the common back label.
                    Text(
                        text = stringResource(R.string.talk_past_questions),
                        style = TalkText.body,
                        color = colors.ink,
                    )
                }
            },
            trailing = {},
        )
        // Padding is applied after verticalScroll, so the 24dp inset scrolls with the content
        // instead of staying fixed around the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The question is placed into the "you asked" string so screen readers announce it as
            // the user's own question.
            val questionLabel = stringResource(
                R.string.talk_ask_you_asked,
                item.question,
            )
            TalkUserBubble(
                text = item.question,
                modifier = Modifier.semantics(mergeDescendants = true) {
                    contentDescription = questionLabel
                },
            )
            // The stored item is itself an AskAnswer, so it is passed straight to the card, and
            // recording taps go out through onOpenRecording.
            AskAnswerCard(answer = item, onOpenRecording = onOpenRecording)
            // The asked time sits under the card in the same AskFormat.asked format as the list
            // row.
            Text(
                text = AskFormat.asked(item.createdAt, currentLocale()),
                style = TalkText.footnote,
                color = colors.muted,
            )
        }
    }
}
