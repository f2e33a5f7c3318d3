/*
 * Shows one feedback report in detail. FeedbackDetailRoute reads the session and store state,
 * fetches the report's detail and screenshot into remembered state, and builds a
 * FeedbackDetailUiState. FeedbackDetailContent only draws that state inside a pull-to-refresh box.
 * Fetches run only while the signed-in user, the store's active user and the owner id all match
 * and the session is authenticated. Results are dropped if the user changes during a request. The
 * load runs once per change of the effect keys and again on each pull to refresh.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import ai.ralvolia.network.FeedbackReport

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every value comes from the state argument. diagnosticsExpanded only
 * sets the starting state of the diagnostics preview.
 */
@Composable
internal fun FeedbackDetailContent(
    state: FeedbackDetailUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    diagnosticsExpanded: Boolean = false,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.paper)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        FeedbackTopBar(onBack = onBack)
        // The refresh indicator follows state.isRefreshing, so the caller must set it true and
        // false around onRefresh.
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Scrolls when the report is taller than the screen, with 24dp padding and a 22dp gap
            // between items.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                // Everything below the top bar depends on a non-null report. With report null, the
                // screen is blank, and the loadFailed message below is hidden too.
                state.report?.let { report ->
                    Text(report.reportNumber, style = ralvoliaDisplayHeading(27), color = colors.ink)
                    FeedbackStatusBadge(report.status)
                    Text(
                        stringResource(report.status.explanationRes()),
                        style = FeedbackTextStyles.subheadline,
                        color = colors.muted,
                    )
                    // An empty fix version is treated like null, so the row only appears for a
                    // non-empty string.
                    report.fixVersion?.takeIf { it.isNotEmpty() }?.let { version ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FeedbackIcon(FeedbackIcons.sealCheck, size = 18.dp, tint = colors.accent)
                            Text(stringResource(R.string.feedback_fix_version, version), style = FeedbackTextStyles.subheadlineSemibold, color = colors.accent)
                        }
                    }
                    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        Text(stringResource(R.string.feedback_submitted), style = FeedbackTextStyles.caption, color = colors.muted)
                        Text(feedbackDate(report.createdAt), style = FeedbackTextStyles.subheadline, color = colors.ink)
                        Text(stringResource(R.string.feedback_updated, feedbackDate(report.updatedAt)), style = FeedbackTextStyles.caption, color = colors.muted)
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = colors.ink.copy(alpha = 0.12f))
                    // Lets the user select and copy the description text.
                    SelectionContainer {
                        Text(report.description, style = FeedbackTextStyles.body, color = colors.ink)
                    }
                    // Nothing is drawn unless the report says it has a screenshot. The bitmap
                    // takes priority over the error, and the error over the spinner. For example,
                    // with screenshot null and imageError false, the spinner shows, as it does for
                    // the initial report before any fetch completes.
                    if (report.hasScreenshot) {
                        val shot = state.screenshot
                        when {
                            shot != null -> Image(
                                bitmap = shot,
                                contentDescription = stringResource(R.string.feedback_submitted_screenshot),
                                contentScale = ContentScale.Fit,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 520.dp)
                                    .clip(RoundedCornerShape(14.dp)),
                            )

                            state.imageError -> Text(
                                stringResource(R.string.feedback_screenshot_failed),
                                style = FeedbackTextStyles.footnote,
                                color = colors.accent,
                            )

                            else -> Column(
                                Modifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                FeedbackProgress()
                                Text(stringResource(R.string.feedback_screenshot_loading), style = FeedbackTextStyles.subheadline, color = colors.muted)
                            }
                        }
                    }
                    // The diagnostics preview appears only when the report carries diagnostics.
                    report.diagnostics?.let { FeedbackDiagnosticsPreview(it, initiallyExpanded = diagnosticsExpanded) }
                    if (state.loadFailed) {
                        Text(stringResource(R.string.feedback_detail_failed), style = FeedbackTextStyles.footnote, color = colors.accent)
                    }
                }
            }
        }
    }
}

/**
 * ownerId is the user the report belongs to. Nothing is fetched or shown unless the session user
 * and the store's active user both equal it.
 */
@Composable
fun FeedbackDetailRoute(
    environment: AppEnvironment,
    initialReport: FeedbackReport,
    ownerId: String,
    onBack: () -> Unit,
) {
    val auth = environment.auth
    val store = environment.feedbackStore
    // Collecting these flows makes the screen recompose, and the load effect restart, whenever the
    // phase, user or active store user changes.
    val phase by auth.phase.collectAsStateWithLifecycle()
    val user by auth.user.collectAsStateWithLifecycle()
    val activeUserId by store.activeUserId.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Stays null until a fetch succeeds. The displayed report falls back to initialReport until
    // then.
    var report by remember { mutableStateOf<FeedbackReport?>(null) }
    var screenshot by remember { mutableStateOf<ImageBitmap?>(null) }
    var imageError by remember { mutableStateOf(false) }
    var loadFailed by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    // Recomputed on every recomposition, so signing out or switching users hides the report at
    // once, even though the fetched state is still held.
    val allowed = phase == AuthSession.Phase.Authenticated && user?.id == ownerId && activeUserId == ownerId

    // Reads the live .value of each flow instead of the composed snapshots, so the check reflects
    // the moment of the call. An early return leaves all previous state untouched.
    suspend fun load() {
        val sessionUserId = auth.user.value?.id
        if (sessionUserId != ownerId || store.activeUserId.value != ownerId || !auth.isAuthenticated) return
        // Clears old failure flags before fetching. The previous screenshot is kept until a new
        // one replaces it.
        loadFailed = false
        imageError = false
        // Results are dropped whenever the signed-in user changed while a request was in flight.
        try {
            // Always fetches by the id of initialReport, so a refresh asks for the same report
            // again.
            val fetched = store.detail(initialReport.id)
            if (auth.user.value?.id != sessionUserId) return
            report = fetched
            // Without a screenshot the load ends here, and the error flags stay as they were reset
            // above.
            if (!fetched.hasScreenshot) {
                return
            }
            try {
                val bytes = store.screenshot(fetched.id)
                // A null result means the bytes could not be decoded. That sets imageError rather
                // than loadFailed, so the text of the report still shows.
                val decoded = FeedbackImages.decode(bytes)
                if (auth.user.value?.id != sessionUserId) {
                    return
                }
                if (decoded != null) {
                    screenshot = decoded.asImageBitmap()
                } else {
                    imageError = true
                }
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so that a restarted effect or a closed screen stops the
                // coroutine instead of being recorded as a failed load.
                throw cancellation
            } catch (_: Exception) {
                // A screenshot failure only sets imageError, and only if the same user is still
                // signed in. The fetched report stays visible.
                if (auth.user.value?.id == sessionUserId) {
                    imageError = true
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            if (auth.user.value?.id == sessionUserId) {
                // A failed detail fetch keeps whatever report was shown before. Only the failure
                // message is added.
                loadFailed = true
            }
        }
    }

    // Keyed on the user id, the store's active user and the auth phase, so a change to any of
    // them cancels the load in flight and starts a new one.
    LaunchedEffect(user?.id, activeUserId, phase) {
        // Cancelling this call through the keys also cancels its detail and screenshot requests.
        load()
    }
    // Keyed on Unit, so this runs once. Leaving the screen drops the bitmap reference.
    DisposableEffect(Unit) {
        onDispose { screenshot = null }
    }
    // The refresh callback sets isRefreshing, runs the same load, and clears the flag in finally,
    // so the indicator stops even when load throws or is cancelled.
    FeedbackDetailContent(
        state = FeedbackDetailUiState(
            report = if (allowed) report ?: initialReport else null,
            screenshot = screenshot,
            imageError = imageError,
            loadFailed = loadFailed,
            isRefreshing = isRefreshing,
        ),
        onBack = onBack,
        onRefresh = { scope.launch { isRefreshing = true; try { load() } finally { isRefreshing = false } } },
    )
}
