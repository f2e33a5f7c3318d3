/*
 * Builds the statistics screen by collecting state from the auth, focus, productivity and reminder
 * stores, loading per-day focus totals from the API, and passing one UI state and a set of
 * callbacks to StatisticsContent. The chosen time zone, or the system default, sets the current
 * day, the day keys sent to the API, the metrics and the updated-at text. One keyed effect fetches
 * a summary for each requested day. A second effect keeps today's total current as the live
 * counter changes. A third refreshes completions and reconciles reminders when the user changes.
 * Turning a reminder on may first require the notification permission on Android 13 and later, so
 * the check-in waits in saved state until the permission result arrives.
 */
package ai.ralvolia.feature.statistics

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.DailyCheckIn
import ai.ralvolia.appcore.DailyReminderAuthorization
import ai.ralvolia.appcore.DailyReminderStore
import ai.ralvolia.appcore.ProductivityMetrics
import ai.ralvolia.network.endpoints.FocusApi
import ai.ralvolia.network.models.FocusDailySummary

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

@Composable
fun StatisticsRoute(
    environment: AppEnvironment,
    dailyReminders: DailyReminderStore,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val user by environment.auth.user.collectAsStateWithLifecycle()
    val timeZonePreference by environment.focusStore.timeZonePreference.collectAsStateWithLifecycle()
    val completionEvents by environment.productivityStore.completionEvents.collectAsStateWithLifecycle()
    val statisticsUpdatedAt by environment.productivityStore.statisticsUpdatedAt.collectAsStateWithLifecycle()
    val productivityError by environment.productivityStore.lastError.collectAsStateWithLifecycle()
    val reminderPreferences by dailyReminders.preferences.collectAsStateWithLifecycle()
    val reminderAuthorization by dailyReminders.authorizationStatus.collectAsStateWithLifecycle()
    // An unknown zone id in the preference does not throw, because runCatching turns the ZoneId.of
    // failure into null and the system default is used instead.
    val zone = timeZonePreference?.timeZone
        ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
        ?: ZoneId.systemDefault()
    // Recomputed on every recomposition, so after midnight the new date changes the keys of the
    // metrics and the loading effect.
    val today = LocalDate.now(zone)
    // today is a key even though it is not passed in, so counts that depend on the current day are
    // rebuilt when the date changes.
    val metrics = remember(completionEvents, zone, today) {
        ProductivityMetrics(events = completionEvents, zone = zone)
    }
    // Only the saveable values survive recreation; the loaded seconds, error and loading flags
    // start empty and are fetched again.
    var showsWeek by rememberSaveable { mutableStateOf(false) }
    var dailySeconds by remember { mutableStateOf<Map<LocalDate, Int>>(emptyMap()) }
    var hasError by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    // This value is a key of the loading effect, so each retry restarts the whole fetch.
    var reloadCount by remember { mutableIntStateOf(0) }
    var showNotificationHint by rememberSaveable { mutableStateOf(false) }
    // Holds the check-in that asked for the permission while the system dialog is open, so the
    // result callback knows which reminder to enable.
    var pendingReminder by rememberSaveable { mutableStateOf<DailyCheckIn?>(null) }
    val userId = user?.id

    // A change in any key cancels the running load and starts a new one, and the map is cleared
    // first so days from another user or zone never stay on screen.
    LaunchedEffect(userId, zone, today, reloadCount) {
        dailySeconds = emptyMap()
        hasError = false
        if (userId == null || !environment.auth.isAuthenticated) return@LaunchedEffect
        isLoading = true
        try {
            // Days are fetched one after another, and each success is added to the map at once, so
            // the chart fills in as results arrive.
            requestedDays(today).forEach { day ->
                // Stop if the signed-in user changed while loading.
                if (environment.auth.user.value?.id != userId) return@LaunchedEffect
                try {
                    val summary = environment.api.send(
                        FocusApi.summary(focusDayKey(day), zone.id),
                        FocusDailySummary.serializer()
                    )
                    // Checked again after the request returns, because the user may have signed
                    // out or switched while it was in flight.
                    if (environment.auth.user.value?.id != userId) return@LaunchedEffect
                    // Only today adds the locally held legacy seconds to the server total. For
                    // example, a server value of 1200 and a legacy value of 60 give 1260 for
                    // today, while past days keep the server value alone.
                    val unsyncedSeconds = if (day == today) {
                        environment.focusStore.legacyTodaySeconds.value.toInt()
                    } else {
                        0
                    }
                    // A negative server value is clamped to 0 before the legacy seconds are added.
                    dailySeconds = dailySeconds + (day to summary.seconds.coerceAtLeast(0) + unsyncedSeconds)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (environment.auth.user.value?.id != userId) return@LaunchedEffect
                    // A failed day only sets the flag, and the loop goes on to the remaining days.
                    hasError = true
                }
            }
        } finally {
            // Runs on success, on cancellation and on every early return, so the spinner always
            // clears.
            isLoading = false
        }
    }

    // drop(1) skips the first value delivered on collection. After that, an update is applied only
    // once today has been loaded and the focus store belongs to the signed-in user, so a live tick
    // never adds today before the fetch or mixes values between users.
    LaunchedEffect(environment.focusStore, today) {
        environment.focusStore.todaySeconds.drop(1).collect { seconds ->
            if (dailySeconds.containsKey(today) && environment.focusStore.activeUserId.value == environment.auth.user.value?.id) {
                // The live value replaces the server figure for today instead of adding to it, and
                // the legacy seconds are added on top as in the fetch.
                dailySeconds = dailySeconds +
                    (today to (seconds + environment.focusStore.legacyTodaySeconds.value.toInt()))
            }
        }
    }

    // Runs on first composition and again each time the user id changes.
    LaunchedEffect(userId) {
        if (!environment.auth.isAuthenticated) return@LaunchedEffect
        environment.productivityStore.refreshCompletions()
        dailyReminders.reconcile(false)
    }

    // Reconciling on resume picks up permission changes the user made in system settings. The
    // reconcile is launched on the environment's scope because this callback is not a coroutine.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (environment.auth.isAuthenticated) {
            environment.scope.launch { dailyReminders.reconcile(false) }
        }
    }

    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val checkIn = pendingReminder ?: return@rememberLauncherForActivityResult
        pendingReminder = null
        if (granted) {
            showNotificationHint = false
            environment.scope.launch { dailyReminders.set(checkIn, enabled = true) }
        } else {
            // The hint appears only while the reminder authorization is not Authorized, as
            // permissionRefused combines both.
            showNotificationHint = true
        }
    }
    fun setReminder(checkIn: DailyCheckIn, enabled: Boolean) {
        // A permission request is needed only when enabling, on API 33 or later, without the
        // grant. Disabling never prompts.
        val needsPermission = enabled &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        if (needsPermission) {
            pendingReminder = checkIn
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Enabling with the permission already granted hides any earlier refusal hint.
            if (enabled) showNotificationHint = false
            environment.scope.launch { dailyReminders.set(checkIn, enabled) }
        }
    }

    StatisticsContent(
        state = StatisticsUiState(
            focus = FocusStatisticsUiState(
                today = today,
                showsWeek = showsWeek,
                dailySeconds = dailySeconds,
                isLoading = isLoading,
                hasError = hasError
            ),
            hasStatistics = statisticsUpdatedAt != null,
            metrics = StatisticsMetrics(
                dayStreak = metrics.dayStreak,
                completedToday = metrics.completedToday,
                activeDaysInLastWeek = metrics.activeDaysInLastWeek
            ),
            reminders = reminderPreferences,
            lastError = productivityError,
            updatedAt = statisticsUpdatedAt
                ?.let { formatStatisticsUpdatedAt(it, locale, zone) },
            notificationsDenied =
                reminderAuthorization == DailyReminderAuthorization.Denied,
            permissionRefused =
                showNotificationHint &&
                    reminderAuthorization != DailyReminderAuthorization.Authorized
        ),
        actions = StatisticsActions(
            onBack = onBack,
            onSelectWeek = { showsWeek = it },
            onRetryFocus = { reloadCount += 1 },
            onToggleReminder = ::setReminder,
            onSetReminderTime = { checkIn, hour, minute ->
                environment.scope.launch { dailyReminders.set(checkIn, hour = hour, minute = minute) }
            },
            onOpenNotificationSettings = {
                val settingsIntent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    // If no activity handles the app notification settings action, the app details
                    // settings page for this package opens instead.
                    context.startActivity(settingsIntent)
                } catch (e: ActivityNotFoundException) {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null)
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        ),
        modifier = modifier
    )
}
