/*
 * Builds the "my feedback" screen from the feedback store and the auth session. MyFeedbackRoute
 * collects their flows into one MyFeedbackUiState and wraps store calls in MyFeedbackActions.
 * MyFeedbackContent then renders that state without holding state of its own. It delegates the
 * list area to FeedbackListBody, which draws PendingCard for each feedback item still on the phone
 * and ReportCard for each report the server returned. Taps travel back up as action lambdas, which
 * launch suspend calls on the store in the route's composition-bound coroutine scope.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.appcore.PendingFeedback
import ai.ralvolia.appcore.PendingFeedbackError
import ai.ralvolia.appcore.PendingFeedbackState
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import ai.ralvolia.network.FeedbackReport
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * Draws only what it is given and signals taps only through actions, so it can be previewed or
 * tested with plain values. The compose button appears only when canReport is true. When
 * showsReports is false, the whole list body is replaced by a sign-in prompt.
 */
@Composable
internal fun MyFeedbackContent(
    state: MyFeedbackUiState,
    actions: MyFeedbackActions,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.paper)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // The trailing slot stays empty for signed-out users, leaving the top bar with only the
        // back control.
        FeedbackTopBar(onBack = actions.onBack) {
            if (state.canReport) {
                // The fixed 48dp circle gives the small icon a full-size touch target with a
                // clipped ripple.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .clickable(role = Role.Button, onClick = actions.onReportIssue),
                    contentAlignment = Alignment.Center,
                ) {
                    FeedbackIcon(
                        FeedbackIcons.compose,
                        tint = colors.accent,
                        description = stringResource(R.string.feedback_report_issue),
                    )
                }
            }
        }
        // The indicator follows isRefreshing, which the route sets only for pull or tap refreshes.
        // The automatic refresh when the user changes, and loadMore, show through isLoading
        // instead.
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = actions.onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The content scrolls so drag gestures reach PullToRefreshBox through nested
            // scrolling, even when the list is short.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Text(
                    text = stringResource(R.string.feedback_my_feedback),
                    color = colors.ink,
                    style = ralvoliaDisplayHeading(28),
                )
                if (state.showsReports) {
                    FeedbackListBody(state, actions)
                } else {
                    Text(
                        text = stringResource(R.string.feedback_sign_in_to_view),
                        color = colors.muted,
                        style = FeedbackTextStyles.body,
                    )
                }
            }
        }
    }
}

/**
 * Each section is decided on its own, so several can show together. For example, one pending item
 * with isLoading true and no reports shows the pending card, the retry button and the loading row,
 * but not the empty state.
 */
@Composable
private fun FeedbackListBody(state: MyFeedbackUiState, actions: MyFeedbackActions) {
    val colors = RalvoliaTheme.colors
    if (state.pending.isNotEmpty()) {
        Text(stringResource(R.string.feedback_section_on_phone), color = colors.muted, style = FeedbackTextStyles.sectionCaption)
        state.pending.forEach { PendingCard(it) }
        // The button is disabled while a retry is running and shows a spinner in place of a
        // leading icon. Together with the route's guard, this keeps retries from stacking.
        FeedbackTextButton(
            stringResource(R.string.feedback_retry_now),
            onClick = actions.onRetryPending,
            enabled = !state.isRetrying,
            leading = if (state.isRetrying) {
                { FeedbackProgress() }
            } else {
                null
            },
        )
    }
    // The full loading row appears only before any report has arrived. During loadMore the
    // existing cards stay visible and only the Load more button is disabled.
    if (state.isLoading && state.reports.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            FeedbackProgress()
            Text(stringResource(R.string.feedback_loading_reports), color = colors.muted, style = FeedbackTextStyles.subheadline)
        }
    }
    // The error notice is shown above any reports already loaded. Its retry runs a full refresh,
    // not loadMore.
    if (state.hasError) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.feedback_refresh_failed), color = colors.accent, style = FeedbackTextStyles.footnote)
            FeedbackTextButton(stringResource(R.string.feedback_retry), onClick = actions.onRefresh, style = FeedbackTextStyles.body)
        }
    }
    if (state.reports.isNotEmpty()) {
        Text(stringResource(R.string.feedback_section_received), color = colors.muted, style = FeedbackTextStyles.sectionCaption)
        state.reports.forEach { report -> ReportCard(report = report, onClick = { actions.onOpenReport(report) }) }
        // Load more is disabled during any load, so a page request cannot start while another is
        // in flight.
        if (state.hasMore) {
            FeedbackTextButton(stringResource(R.string.feedback_load_more), onClick = actions.onLoadMore, enabled = !state.isLoading)
        }
    } else if (!state.isLoading && !state.hasError && state.pending.isEmpty()) {
        // The empty state appears only when there are no reports, nothing is loading, there is no
        // error and nothing is pending. A user with one queued item sees that card instead of the
        // empty message.
        Column(modifier = Modifier.padding(vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            FeedbackIcon(FeedbackIcons.tray, size = 36.dp, tint = colors.muted)
            Text(stringResource(R.string.feedback_empty_title), color = colors.ink, style = FeedbackTextStyles.headline)
            Text(stringResource(R.string.feedback_empty_body), color = colors.muted, style = FeedbackTextStyles.body)
            FeedbackTextButton(stringResource(R.string.feedback_report_issue), onClick = actions.onReportIssue, style = FeedbackTextStyles.body)
        }
    }
}

/**
 * Shows one locally queued item. FAILED gets the exclamation icon, and SENDING and QUEUED get the
 * clock-arrow icon. A spinner appears only while SENDING.
 */
@Composable
private fun PendingCard(feedback: PendingFeedback) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.card).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            FeedbackIcon(if (feedback.state == PendingFeedbackState.FAILED) FeedbackIcons.exclamation else FeedbackIcons.clockArrow, size = 18.dp)
            // This when is used as a value over the enum with no else branch. Adding a
            // PendingFeedbackState value therefore fails compilation here until a label is chosen.
            val stateLabel = when (feedback.state) {
                PendingFeedbackState.SENDING -> R.string.feedback_pending_sending
                PendingFeedbackState.FAILED -> R.string.feedback_pending_failed
                PendingFeedbackState.QUEUED -> R.string.feedback_pending_waiting
            }
            Text(stringResource(stateLabel), color = colors.ink, style = FeedbackTextStyles.subheadlineSemibold)
            Spacer(Modifier.weight(1f))
            if (feedback.state == PendingFeedbackState.SENDING) FeedbackProgress()
        }
        Text(feedbackDate(feedback.createdAt), color = colors.muted, style = FeedbackTextStyles.caption)
        Text(stringResource(R.string.feedback_pending_explanation), color = colors.muted, style = FeedbackTextStyles.footnote)
        // Nothing is drawn when lastError is null. The error line is separate from the state
        // label, so a QUEUED item can still show WAITING_TO_RETRY.
        feedback.lastError?.let { error ->
            val errorLabel = when (error) {
                PendingFeedbackError.REJECTED -> R.string.feedback_pending_error_rejected
                PendingFeedbackError.SIGN_IN_REQUIRED -> R.string.feedback_pending_error_sign_in
                PendingFeedbackError.WAITING_TO_RETRY -> R.string.feedback_pending_error_retry
            }
            Text(stringResource(errorLabel), color = colors.accent, style = FeedbackTextStyles.footnote)
        }
    }
}

/**
 * The whole card is one button that opens the report. The monospace report number takes the
 * remaining width, so the chevron stays at the right edge.
 */
@Composable
private fun ReportCard(report: FeedbackReport, onClick: () -> Unit) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.card)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                report.reportNumber,
                modifier = Modifier.weight(1f),
                color = colors.ink,
                style = FeedbackTextStyles.subheadlineSemibold.copy(fontFamily = FontFamily.Monospace),
            )
            // The chevron has no content description because the card itself carries the button
            // role.
            Icon(painterResource(RalvoliaIcons.actionChevronRight), null, modifier = Modifier.size(14.dp), tint = colors.muted)
        }
        FeedbackStatusBadge(report.status)
        // Long descriptions are cut at three lines with an ellipsis, which keeps every card in the
        // list roughly the same height.
        Text(
            text = report.description,
            modifier = Modifier.fillMaxWidth(),
            color = colors.ink,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
            style = FeedbackTextStyles.body,
        )
        Text(feedbackDate(report.createdAt), color = colors.muted, style = FeedbackTextStyles.caption)
    }
}

/**
 * Connects the screen to the environment. It owns only the two flags for retrying and manual
 * refresh. Everything else comes from the store and auth flows, so the screen redraws whenever the
 * store changes, whatever triggered the change.
 */
@Composable
fun MyFeedbackRoute(
    environment: AppEnvironment,
    onBack: () -> Unit,
    onReportIssue: () -> Unit,
    onOpenReport: (FeedbackReport) -> Unit,
) {
    val feedbackStore = environment.feedbackStore
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes from the latest value when it returns.
    val phase by environment.auth.phase.collectAsStateWithLifecycle()
    val user by environment.auth.user.collectAsStateWithLifecycle()
    val activeUserId by feedbackStore.activeUserId.collectAsStateWithLifecycle()
    val pending by feedbackStore.pending.collectAsStateWithLifecycle()
    val reports by feedbackStore.reports.collectAsStateWithLifecycle()
    val isLoading by feedbackStore.isLoading.collectAsStateWithLifecycle()
    val hasMore by feedbackStore.hasMore.collectAsStateWithLifecycle()
    val lastError by feedbackStore.lastError.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Both flags are held in composition, not in the store. They reflect only actions started from
    // this screen.
    var isRetrying by remember { mutableStateOf(false) }
    var isManuallyRefreshing by remember { mutableStateOf(false) }
    val isAuthenticated = phase == AuthSession.Phase.Authenticated
    // Keyed on the user id, this runs on first composition and again on every change of id,
    // including a change to null. A change of key cancels a refresh still in progress for the
    // previous key.
    LaunchedEffect(user?.id) {
        feedbackStore.refresh()
    }
    // With activeUserId "a" and a signed-in user "b", showsReports is false and the sign-in text
    // shows until the store switches to "b". canReport, however, depends only on the auth phase.
    MyFeedbackContent(
        MyFeedbackUiState(
            // Reports are shown only when the store's active user matches the signed-in user.
            showsReports = isAuthenticated && user != null && activeUserId == user?.id,
            canReport = isAuthenticated,
            pending = pending,
            reports = reports,
            isLoading = isLoading,
            hasMore = hasMore,
            hasError = lastError != null,
            isRetrying = isRetrying,
            isRefreshing = isManuallyRefreshing,
        ),
        MyFeedbackActions(
            onBack = onBack,
            onReportIssue = onReportIssue,
            onRetryPending = {
                if (!isRetrying) {
                    // The flag is set synchronously in the click handler, before the coroutine
                    // starts. A second tap in the same frame therefore sees it and does not launch
                    // a second retry.
                    isRetrying = true
                    scope.launch {
                        feedbackStore.retryPending()
                        // The flag is reset once retryPending returns. This re-enables the button
                        // and removes its spinner.
                        isRetrying = false
                    }
                }
            },
            onRefresh = {
                scope.launch {
                    // The flag brackets the suspend call, so the pull indicator lasts exactly as
                    // long as this refresh.
                    isManuallyRefreshing = true
                    feedbackStore.refresh()
                    isManuallyRefreshing = false
                }
            },
            onLoadMore = { scope.launch { feedbackStore.loadMore() } },
            onOpenReport = onOpenReport,
        ),
    )
}
