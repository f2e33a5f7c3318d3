/*
 * Renders a notification list screen in Compose. A stateful route collects the store's flows into
 * an immutable UI state and a bundle of action lambdas, then passes both to a stateless content
 * composable. The content stacks a top bar over a pull-to-refresh list holding a note, an optional
 * error notice, and either a loading placeholder, an empty placeholder or one row per
 * notification. Each row styles itself from its read flag and formats its timestamp through
 * notificationDate. Store calls run in the caller-supplied scope, and one refresh runs when the
 * route first composes with a given store.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.NotificationStore
import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietCardEmphasis
import ai.ralvolia.network.models.UserNotification
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications as FilledNotifications
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale

/** Notification Center list shell. */
@Composable
public fun NotificationCenterContent(
    state: NotificationCenterUiState,
    actions: NotificationCenterActions,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(RalvoliaTheme.colors.background)
                .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // The trailing mark-all-read button is composed only while unreadCount is positive, so the
        // bar shows no trailing action once every item is read.
        ProfileTopBar(
            onBack = actions.onBack,
            trailing = {
                if (state.unreadCount > 0) {
                    ProfileTextButton(
                        text = stringResource(R.string.profile_notifications_mark_all_read),
                        onClick = actions.onMarkAllRead,
                    )
                }
            },
        )

        // The spinner follows state.isRefreshing alone; onRefresh is expected to set that flag and
        // clear it when the refresh ends.
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = actions.onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = ProfilePagePadding,
                verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
            ) {
                // The note is always the first item, so the list is never truly empty, even while
                // loading or in the empty state.
                item {
                    Text(
                        text = stringResource(R.string.profile_notifications_push_phase_note),
                        style = RalvoliaTextStyles.caption,
                        color = RalvoliaTheme.colors.contentSecondary,
                    )
                }

                // The warning sits above whatever rows are already present, so stale notifications
                // stay visible under a load error.
                if (state.hasError) {
                    item {
                        InlineNotice(
                            message = stringResource(R.string.profile_notifications_load_error),
                            tone = NoticeTone.Warning,
                            onRetry = actions.onRetry,
                        )
                    }
                }

                // The loading placeholder appears only when there is nothing to show; with
                // isLoading true and three items already loaded, the three rows render instead.
                if (state.isLoading && state.notifications.isEmpty()) {
                    item(content = ComposableSingletonsNotificationCenterScreenKt.loadingItem)
                } else if (state.notifications.isEmpty()) {
                    item(content = ComposableSingletonsNotificationCenterScreenKt.emptyItem)
                } else {
                    // Rows are keyed by id, so ids must be unique within the list, because a lazy
                    // list rejects duplicate keys.
                    items(
                        count = state.notifications.size,
                        key = { state.notifications[it].id },
                    ) { index ->
                        val notification = state.notifications[index]
                        NotificationRow(
                            notification = notification,
                            onClick = { actions.onMarkRead(notification) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(
    notification: UserNotification,
    onClick: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    val read = notification.isRead
    // Dates are formatted with the first locale in the current configuration.
    val locale = LocalConfiguration.current.locales[0]
    // The clip comes before clickable so the ripple stays inside the rounded shape, and merged
    // semantics let accessibility services treat the whole card as one button; unread rows get
    // Strong emphasis.
    QuietCard(
        modifier =
            Modifier
                .clip(RoundedCornerShape(RalvoliaRadius.lg))
                .clickable(role = Role.Button, onClick = onClick)
                .semantics(mergeDescendants = true) {},
        emphasis = if (read) QuietCardEmphasis.Standard else QuietCardEmphasis.Strong,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier.width(ProfileMetrics.settingsIconBox),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter =
                        rememberVectorPainter(
                            if (read) {
                                Icons.Outlined.Notifications
                            } else {
                                Icons.Filled.FilledNotifications
                            },
                        ),
                    contentDescription = null,
                    modifier = Modifier.size(RalvoliaLayout.iconRegular),
                    tint = if (read) colors.contentSecondary else colors.accent,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
            ) {
                // A null or empty title falls back to the default string, while content under the
                // same test is simply omitted.
                val title =
                    notification.title?.takeIf { it.isNotEmpty() }
                        ?: stringResource(R.string.profile_notifications_item_default_title)
                Text(
                    text = title,
                    style = RalvoliaTextStyles.body,
                    color = colors.contentPrimary,
                    fontWeight = if (read) FontWeight.Normal else FontWeight.SemiBold,
                )
                notification.content?.takeIf { it.isNotEmpty() }?.let { content ->
                    Text(
                        text = content,
                        style = RalvoliaTextStyles.secondary,
                        color = colors.contentSecondary,
                    )
                }
                // deliveredAt takes precedence over createdAt, and when both are null no date line
                // is drawn.
                val date = notification.deliveredAt ?: notification.createdAt
                date?.let {
                    Text(
                        text = notificationDate(it, locale),
                        style = RalvoliaTextStyles.caption,
                        color = colors.contentSecondary,
                    )
                }
                // The read state is also spelled out as text, so it does not depend on icon shape
                // or color alone.
                Text(
                    text =
                        stringResource(
                            if (read) {
                                R.string.profile_notifications_item_read
                            } else {
                                R.string.profile_notifications_item_unread
                            },
                        ),
                    style = RalvoliaTextStyles.caption,
                    color = if (read) colors.contentSecondary else colors.accent,
                )
            }
        }
    }
}

/**
 * Parses the string first as an offset date-time, such as one ending in +02:00, then as an
 * Instant. If both attempts fail, the raw string is returned cut to 16 characters. Otherwise it
 * formats the instant in the given zone as a medium date with a short time for the locale.
 */
internal fun notificationDate(
    iso: String,
    locale: Locale,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    val instant =
        try {
            OffsetDateTime.parse(iso).toInstant()
        } catch (_: DateTimeParseException) {
            try {
                Instant.parse(iso)
            } catch (_: DateTimeParseException) {
                // take(16) returns the whole string when it is shorter than 16 characters,
                // including an empty one.
                return iso.take(16)
            }
        }
    // Converting the instant to the zone before formatting means the same instant shows different
    // wall-clock times in different zones.
    return DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(locale)
        .format(instant.atZone(zone))
}

/** Stateful route wrapping [NotificationStore]. */
@Composable
public fun NotificationCenterRoute(
    store: NotificationStore,
    scope: CoroutineScope,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection is lifecycle-aware, so these values stop updating while the lifecycle is below
    // its active state and resume afterwards.
    val notifications by store.notifications.collectAsStateWithLifecycle()
    val unreadCount by store.unreadCount.collectAsStateWithLifecycle()
    val isLoading by store.isLoading.collectAsStateWithLifecycle()
    val lastError by store.lastError.collectAsStateWithLifecycle()
    // This flag is local and separate from store.isLoading, so only a pull gesture shows the
    // refresh spinner; the initial load and retries rely on isLoading and the loading item
    // instead.
    var refreshing by remember { mutableStateOf(false) }

    // The effect is keyed on the store, so it runs again only when a different store instance
    // arrives or the route re-enters composition.
    LaunchedEffect(store) {
        store.refresh()
    }

    // The state is rebuilt on every recomposition, and hasError depends only on whether lastError
    // is non-null.
    val state =
        NotificationCenterUiState(
            notifications = notifications,
            unreadCount = unreadCount,
            isLoading = isLoading,
            hasError = lastError != null,
            isRefreshing = refreshing,
        )
    val actions =
        NotificationCenterActions(
            onBack = onBack,
            onRefresh = {
                refreshing = true
                scope.launch {
                    // refreshing is set to true before the launch so the spinner appears at once,
                    // and the finally block clears it even if refresh throws or the coroutine is
                    // cancelled.
                    try {
                        store.refresh()
                    } finally {
                        refreshing = false
                    }
                }
            },
            onRetry = { scope.launch { store.refresh() } },
            onMarkRead = { notification -> scope.launch { store.markRead(notification) } },
            onMarkAllRead = { scope.launch { store.markAllRead() } },
        )
    NotificationCenterContent(
        state = state,
        actions = actions,
        modifier = modifier,
    )
}
