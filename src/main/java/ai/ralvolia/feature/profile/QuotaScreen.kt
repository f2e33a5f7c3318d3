/*
 * Shows the user's storage, transcription and AI-token usage against their limits, loaded from the
 * quota endpoint. QuotaRoute owns a QuotaUiState, loads it once on entry and again on retry or
 * pull-to-refresh, and hands it to QuotaContent. QuotaContent chooses between the usage cards, a
 * loading card and an unavailable view. QuotaCards maps each nullable quota field into a
 * UsageCard, and each UsageRow prints "used / limit" with a progress bar when the limit is
 * positive. valueText formats every figure by unit in the first configured locale.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.designsystem.FeatureUnavailableView
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietPageHeader
import ai.ralvolia.network.endpoints.QuotaApi
import ai.ralvolia.network.models.QuotaResponse
import ai.ralvolia.network.models.UserQuota

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/** The usage screen: storage and processing consumption against plan limits. */
@Composable
fun QuotaRoute(
    environment: AppEnvironment,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Retry and refresh callbacks run outside composition, so they launch load in this scope. The
    // first load runs in the LaunchedEffect below.
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf(QuotaUiState()) }
    // A successful response with a null quota counts as a failure, so the retry button appears.
    // Cancellation and non-Exception throwables are rethrown so coroutine cancellation and Errors
    // still propagate. Every other exception only clears loading and sets loadFailed.
    suspend fun load() {
        // Only the flags change here, so any quota already on screen stays visible during a
        // reload. A failed refresh also leaves the old cards in place.
        state = state.copy(isLoading = true)
        runCatching { environment.api.send(QuotaApi.get(), QuotaResponse.serializer()) }
            .onSuccess { state = state.copy(quota = it.quota, isLoading = false, loadFailed = it.quota == null) }
            .onFailure { if (it is CancellationException || it !is Exception) throw it else state = state.copy(isLoading = false, loadFailed = true) }
    }

    // The Unit key makes this run once when the route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // Retry and refresh share the same load, so both show the same loading and failure states.
    QuotaContent(
        state = state,
        onRetry = { scope.launch { load() } },
        onRefresh = { scope.launch { load() } },
        onBack = onBack,
        modifier = modifier,
    )
}

@Composable
fun QuotaContent(
    state: QuotaUiState,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        ProfileTopBar(onBack = onBack)
        // The pull indicator spins only while reloading data that is already shown. A first load
        // with no quota shows the loading card instead.
        PullToRefreshBox(isRefreshing = state.isLoading && state.quota != null, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(RalvoliaLayout.pageHorizontalInset),
                verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
            ) {
                QuietPageHeader(title = stringResource(R.string.profile_quota_title), subtitle = stringResource(R.string.profile_quota_subtitle))
                // Copying to a local val lets the null check smart-cast the quota for QuotaCards.
                val quota = state.quota
                // Loaded data wins over the loading flag, and the loading flag wins over the
                // unavailable view.
                if (quota != null) {
                    QuotaCards(quota)
                } else if (state.isLoading) {
                    ProfileLoadingCard(stringResource(R.string.profile_quota_loading), minHeight = 0.dp)
                } else {
                    FeatureUnavailableView(
                        title = stringResource(R.string.profile_quota_unavailable_title),
                        message = stringResource(R.string.profile_quota_unavailable_message),
                        icon = profilePainter(ProfileIcons.chart),
                    )
                    // load sets loadFailed both on an exception and on a response without a quota,
                    // so retry is offered in both cases.
                    if (state.loadFailed) {
                        PrimaryButton(text = stringResource(R.string.profile_retry), onClick = onRetry)
                    }
                }
            }
        }
    }
}

@Composable
private fun QuotaCards(quota: UserQuota) {
    val colors = RalvoliaTheme.colors
    // A missing used or limit value becomes 0.0. A 0.0 limit renders as unlimited with no bar.
    // Storage has no daily row.
    UsageCard(
        title = stringResource(R.string.profile_quota_storage),
        used = quota.storageUsedBytes?.toDouble() ?: 0.0,
        limit = quota.storageLimitBytes?.toDouble() ?: 0.0,
        unit = QuotaUnit.Bytes,
        todayUsed = null,
        todayLimit = null,
    )
    // The used seconds are already a Double, so only the limits need converting.
    UsageCard(
        title = stringResource(R.string.profile_quota_transcription),
        used = quota.transcriptionUsedSeconds ?: 0.0,
        limit = quota.transcriptionLimitSeconds?.toDouble() ?: 0.0,
        unit = QuotaUnit.Seconds,
        todayUsed = quota.transcriptionDailyUsedSeconds,
        todayLimit = quota.transcriptionDailyLimitSeconds?.toDouble(),
    )
    UsageCard(
        title = stringResource(R.string.profile_quota_ai_tokens),
        used = quota.aiTokenUsedTokens?.toDouble() ?: 0.0,
        limit = quota.aiTokenLimitTokens?.toDouble() ?: 0.0,
        unit = QuotaUnit.Tokens,
        todayUsed = quota.aiTokenDailyUsedTokens?.toDouble(),
        todayLimit = quota.aiTokenDailyLimitTokens?.toDouble(),
    )
    // An empty group name is treated like a missing one, and the plan card is hidden.
    val groupName = quota.groupName?.takeIf { it.isNotEmpty() }
    if (groupName != null) {
        QuietCard {
            Text(
                text = stringResource(R.string.profile_quota_plan),
                style = RalvoliaTextStyles.cardTitle,
                color = colors.contentPrimary,
            )
            Text(
                text = groupName,
                style = RalvoliaTextStyles.body,
                color = colors.contentPrimary,
            )
        }
    }
}

@Composable
private fun UsageCard(
    title: String,
    used: Double,
    limit: Double,
    unit: QuotaUnit,
    todayUsed: Double? = null,
    todayLimit: Double? = null,
) {
    QuietCard {
        Text(
            text = title,
            style = RalvoliaTextStyles.cardTitle,
            color = RalvoliaTheme.colors.contentPrimary,
        )
        UsageRow(
            label = stringResource(R.string.profile_quota_total),
            used = used,
            limit = limit,
            unit = unit,
        )
        // The daily row needs both daily values and a positive daily limit. A missing or zero
        // daily limit hides the row instead of showing it as unlimited.
        if (todayUsed != null && todayLimit != null && todayLimit > 0.0) {
            ProfileDivider()
            UsageRow(
                label = stringResource(R.string.profile_quota_today),
                used = todayUsed,
                limit = todayLimit,
                unit = unit,
            )
        }
    }
}

@Composable
private fun UsageRow(
    label: String,
    used: Double,
    limit: Double,
    unit: QuotaUnit,
) {
    val colors = RalvoliaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = label,
                style = RalvoliaTextStyles.secondary,
                color = colors.contentPrimary,
            )
            // The weighted spacer takes the leftover width and pushes the figures to the trailing
            // edge.
            Spacer(Modifier.weight(1f))
            val usedText = valueText(used, unit)
            // A limit of zero or below prints the unlimited string instead of a number.
            val limitText = if (limit <= 0.0) stringResource(R.string.profile_quota_unlimited) else valueText(limit, unit)
            Text(
                text = "$usedText / $limitText",
                style = RalvoliaTextStyles.secondary,
                color = colors.contentSecondary,
            )
        }
        // Skipping the bar when the limit is not positive avoids dividing by zero. The ratio is
        // capped at 1, so overuse shows a full bar: 7200 used of 3600 gives 2.0, drawn as 1.0.
        if (limit > 0.0) {
            LinearProgressIndicator(
                progress = { minOf(used / limit, 1.0).toFloat() },
                modifier = Modifier.fillMaxWidth().height(4.dp),
                color = colors.accent,
                trackColor = colors.border,
                strokeCap = StrokeCap.Round,
                gapSize = 0.dp,
                drawStopIndicator = {},
            )
        }
    }
}

@Composable
private fun valueText(value: Double, unit: QuotaUnit): String {
    // Uses the first locale in the current configuration's list.
    val locale = LocalConfiguration.current.locales[0]
    return when (unit) {
        // toLong truncates any fractional byte count toward zero before formatting.
        QuotaUnit.Bytes -> QuotaFormat.bytes(value.toLong(), locale)
        // Seconds are shown as minutes, followed by a localized minutes word. For example, 90
        // seconds becomes 1.5 before QuotaFormat.number formats it.
        QuotaUnit.Seconds -> QuotaFormat.number(value / 60.0, locale) + " " + stringResource(R.string.profile_quota_minutes)
        // Token counts are passed to QuotaFormat.number unscaled.
        QuotaUnit.Tokens -> QuotaFormat.number(value, locale)
    }
}
