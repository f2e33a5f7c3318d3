/*
 * Runs a multi-step settings flow that links device calendars, which need the READ_CALENDAR
 * permission, and a Google Calendar connection. The current step is held in saveable state. Each
 * action and effect moves between steps after awaiting the device calendar store or the Google
 * store. Store flows are collected with the lifecycle, and refreshes run on first composition, on
 * resume, on device calendar changes and on sync-watch changes. Each composition combines
 * everything into one CalendarsUiState and a CalendarsActions set for CalendarsContent. googleUi
 * maps the Google status, and openInCustomTab opens the authorization page in a browser.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.DeviceCalendarSync
import ai.ralvolia.appcore.GoogleCalendarMessage
import ai.ralvolia.appcore.accountZone
import ai.ralvolia.appcore.platform.CalendarChangeObserver
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.network.models.GoogleCalendarStatus
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.time.Duration
import kotlinx.coroutines.launch

/**
 * Settings route for device calendars and Google Calendar.
 */
@Composable
fun CalendarsRoute(
    environment: AppEnvironment,
    calendarSync: DeviceCalendarSync,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val store = rememberDeviceCalendarStore(environment)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val preference by environment.focusStore.timeZonePreference
        .collectAsStateWithLifecycle()
    // The zone is rebuilt only when the preference changes, and every store call below takes it,
    // so the preview and the timestamps follow the chosen zone.
    val zone = remember(preference) { accountZone(preference) }
    val hasAccess by store.hasAccess.collectAsStateWithLifecycle()
    val choices by store.choices.collectAsStateWithLifecycle()
    val selected by store.selectedIds.collectAsStateWithLifecycle()
    val connected by store.connectedIds.collectAsStateWithLifecycle()
    val connectionPresent by store.isConnected.collectAsStateWithLifecycle()
    val deviceError by store.error.collectAsStateWithLifecycle()
    val google = environment.googleCalendarStore
    val googleStatus by google.status.collectAsStateWithLifecycle()
    val googleWorking by google.isWorking.collectAsStateWithLifecycle()
    val googleMessage by google.message.collectAsStateWithLifecycle()
    val googleCalendars by google.calendars.collectAsStateWithLifecycle()
    val googleCalendarsLoading by google.calendarsLoading.collectAsStateWithLifecycle()
    val googleCalendarsFailed by google.calendarsFailed.collectAsStateWithLifecycle()
    // Plain remember is lost when the activity is recreated, so an open disconnect prompt closes
    // on rotation while the saveable step and denial flag below survive.
    var confirmingDisconnect by remember { mutableStateOf(false) }

    var step by rememberSaveable { mutableStateOf(CalendarsStep.Home) }
    // The preview is not saveable, so after recreation in the Review step it stays empty until the
    // ON_RESUME refresh reloads it through refreshCurrentStep.
    var reviewPreview by remember { mutableStateOf<List<DeviceCalendarEvent>>(emptyList()) }
    var disclosureOpen by remember { mutableStateOf(false) }
    // Guards against launching a second permission dialog while one is already showing; the result
    // callback clears it.
    var requesting by remember { mutableStateOf(false) }
    // Set when the system will no longer show the permission prompt.
    var permanentlyDenied by rememberSaveable { mutableStateOf(false) }
    // The change observer keeps the refreshCurrentStep from the composition that registered it, so
    // the step is read through this updated state rather than a captured value.
    val currentStep by rememberUpdatedState(step)

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        requesting = false
        if (!granted) {
            // No rationale after a denial means the prompt will not show again.
            val activity = context.findActivity()
            // A missing activity counts as permanent denial, so the UI offers system settings
            // instead of a prompt that cannot be shown.
            permanentlyDenied = activity == null || !ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.READ_CALENDAR,
            )
        }
        // Runs after both grant and denial. The step moves to Select only if the refreshed store
        // now reports access, after editing has begun.
        scope.launch {
            store.refresh(zone, true)
            if (store.hasAccess.value) {
                permanentlyDenied = false
                store.beginEditing(zone)
                step = CalendarsStep.Select
            }
        }
    }

    // Reloads the preview while reviewing, otherwise the device calendars.
    fun refreshCurrentStep() {
        // Runs in the route scope, so a refresh still in flight is cancelled when the route leaves
        // composition.
        scope.launch {
            if (currentStep == CalendarsStep.Review) {
                reviewPreview = store.preview(zone)
            } else {
                store.refresh(zone, true)
            }
        }
    }

    // Loads device calendars once when the route first enters composition.
    LaunchedEffect(Unit) {
        store.refresh(zone, true)
    }

    // Covers returning from system settings, where access may have been granted or revoked while
    // the app was paused.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        refreshCurrentStep()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    val syncWatch by google.syncWatch.collectAsStateWithLifecycle()
    // Keyed on syncWatch, so each new value restarts the loop. refreshCalendarsIfAuthenticated
    // then runs on every entry to RESUMED and is cancelled when the route pauses.
    LaunchedEffect(lifecycleOwner, syncWatch) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            refreshCalendarsIfAuthenticated(environment, google)
        }
    }

    DisposableEffect(Unit) {
        // Clears any Google message when the route leaves composition, so it does not reappear on
        // the next visit.
        onDispose { google.dismissMessage() }
    }

    DisposableEffect(hasAccess) {
        // The observer exists only while access is granted. A change in hasAccess disposes the old
        // one and registers again, and onDispose closes it.
        val observer = if (hasAccess) {
            CalendarChangeObserver.register(context) {
                refreshCurrentStep()
            }
        } else {
            null
        }
        onDispose { observer?.close() }
    }

    // Access granted or revoked outside the route moves the flow accordingly.
    LaunchedEffect(hasAccess) {
        // Also runs on first composition; a grant made anywhere clears a stale denial flag.
        if (hasAccess) {
            permanentlyDenied = false
        }
        // Losing access while choosing or reviewing drops the preview and returns to Permission;
        // other steps are left as they are.
        if (!hasAccess && (step == CalendarsStep.Select || step == CalendarsStep.Review)) {
            step = CalendarsStep.Permission
            reviewPreview = emptyList()
        }
    }

    // A finished browser round trip opens the Google step.
    LaunchedEffect(googleMessage) {
        // Only Home reacts, so a Connected, Denied, Expired or Failed message arriving on another
        // step does not move the flow.
        if (googleMessage in BROWSER_OUTCOMES && step == CalendarsStep.Home) {
            step = CalendarsStep.Google
        }
    }

    LaunchedEffect(step) {
        // Keyed on step, so calendars reload each time the step is entered, including after going
        // back to Google and in again.
        if (step == CalendarsStep.GoogleCalendars) google.loadCalendars()
    }

    // Without a calendar choice the calendar list step falls back to the Google step.
    LaunchedEffect(googleStatus?.offersCalendarChoice) {
        // The key is nullable. A status that has not loaded yet leaves the step alone; only an
        // explicit false falls back.
        if (step == CalendarsStep.GoogleCalendars &&
            googleStatus?.offersCalendarChoice == false
        ) {
            step = CalendarsStep.Google
        }
    }

    // The handler is disabled on Home, so system back there goes to the outer handler. Review goes
    // to Select, GoogleCalendars goes to Google, and any other step goes to Home.
    val backHandled = step != CalendarsStep.Home
    BackHandler(enabled = backHandled) {
        // Leaving a Google step clears its message.
        if (step == CalendarsStep.Google || step == CalendarsStep.GoogleCalendars) {
            google.dismissMessage()
        }
        when (step) {
            CalendarsStep.Home -> onBack()
            CalendarsStep.Review -> step = CalendarsStep.Select
            CalendarsStep.GoogleCalendars -> step = CalendarsStep.Google
            else -> step = CalendarsStep.Home
        }
    }

    // connectedCount counts every connected ID, but connectedNames lists only those with a
    // matching choice. reviewCounts groups the preview by calendar, so three events in calendar A
    // and one in B give {A=3, B=1} with reviewTotal 4.
    CalendarsContent(
        state = CalendarsUiState(
            step = step,
            access = when {
                // Access is checked first, so a granted permission shows as Granted even if the
                // denial flag has not been cleared yet.
                hasAccess -> CalendarAccess.Granted
                permanentlyDenied -> CalendarAccess.Denied
                else -> CalendarAccess.NotRequested
            },
            requestingAccess = requesting,
            isConnected = connectionPresent,
            connectedCount = connected.size,
            connectedNames = choices
                .filter { it.id in connected }
                .map { "${it.account} · ${it.title}" },
            choices = choices,
            selectedIds = selected,
            reviewCounts = reviewPreview
                .groupingBy(DeviceCalendarEvent::calendarId)
                .eachCount(),
            reviewTotal = reviewPreview.size,
            error = deviceError,
            showsRemoveConfirmation = disclosureOpen,
            google = googleUi(
                googleStatus, googleWorking, googleMessage, confirmingDisconnect, zone,
            ).copy(
                calendars = googleCalendars,
                calendarsLoading = googleCalendarsLoading,
                calendarsFailed = googleCalendarsFailed,
            ),
        ),
        actions = CalendarsActions(
            onBack = {
                if (step == CalendarsStep.Google || step == CalendarsStep.GoogleCalendars) {
                    // Mirrors the system back handler, and also calls onBack on Home, because this
                    // button stays available on every step.
                    google.dismissMessage()
                }
                when (step) {
                    CalendarsStep.Home -> onBack()
                    CalendarsStep.Review -> step = CalendarsStep.Select
                    CalendarsStep.GoogleCalendars -> step = CalendarsStep.Google
                    else -> step = CalendarsStep.Home
                }
            },
            onOpenPhoneCalendars = {
                scope.launch {
                    // Access is read after beginEditing returns, so the chosen step reflects the
                    // store state at that point.
                    store.beginEditing(zone)
                    step = if (store.hasAccess.value) CalendarsStep.Select else CalendarsStep.Permission
                }
            },
            onOpenProvider = { step = it },
            onManage = {
                scope.launch {
                    store.beginEditing(zone)
                    step = if (store.hasAccess.value) CalendarsStep.Select else CalendarsStep.Permission
                }
            },
            onRequestAccess = {
                if (!requesting && store.activeOwnerId.value != null) {
                    requesting = true
                    permissionLauncher.launch(Manifest.permission.READ_CALENDAR)
                }
            },
            onOpenSettings = {
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    // Opens this app's details page. If no activity handles it, the general
                    // settings screen opens instead.
                    context.startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    // Fall back to the general settings screen.
                    context.startActivity(
                        Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            },
            onChooseCalendars = {
                scope.launch {
                    // With access the flow goes straight to Select. Without access it prompts
                    // directly instead of showing the Permission step, and the launcher callback
                    // moves to Select on grant.
                    store.beginEditing(zone)
                    if (store.hasAccess.value) {
                        step = CalendarsStep.Select
                    } else if (!requesting && store.activeOwnerId.value != null) {
                        requesting = true
                        permissionLauncher.launch(Manifest.permission.READ_CALENDAR)
                    }
                }
            },
            onCheckAccessAgain = {
                scope.launch {
                    store.refresh(zone, true)
                    // The step changes only when an owner exists and access is still missing;
                    // otherwise it stays where it was.
                    if (store.activeOwnerId.value != null && !store.hasAccess.value) {
                        step = CalendarsStep.Permission
                    }
                }
            },
            onToggleChoice = store::toggle,
            onReview = {
                scope.launch {
                    // The selection is applied first so the preview reflects the current toggles;
                    // the step moves only after the preview has loaded.
                    store.applySelection(zone)
                    reviewPreview = store.preview(zone)
                    step = CalendarsStep.Review
                }
            },
            onChangeCalendars = { step = CalendarsStep.Select },
            onApply = {
                scope.launch {
                    store.applySelection(zone)
                    // A zero delay asks for an immediate sync of the applied selection. The step
                    // is reset to Home before leaving, so the saved step starts there.
                    calendarSync.scheduleSync(Duration.ZERO)
                    step = CalendarsStep.Home
                    onBack()
                }
            },
            onDisable = {
                scope.launch {
                    // Refreshes after disconnecting so the device lists show the new state.
                    // Confirmed removal below disconnects without a refresh and schedules a sync
                    // instead.
                    store.disconnect()
                    store.refresh(zone, true)
                }
            },
            onRemove = { disclosureOpen = true },
            onKeepCalendars = { disclosureOpen = false },
            onConfirmRemove = {
                store.disconnect()
                disclosureOpen = false
                calendarSync.scheduleSync(Duration.ZERO)
            },
            onGoogleConnect = {
                scope.launch {
                    // A null URL ends the action. If no activity can open the URL, the store is
                    // told through browserUnavailable.
                    val url = google.connect() ?: return@launch
                    if (!context.openInCustomTab(url)) {
                        google.browserUnavailable()
                    }
                }
            },
            onGoogleDisconnect = { confirmingDisconnect = true },
            onGoogleConfirmDisconnect = { deleteCalendar ->
                confirmingDisconnect = false
                environment.scope.launch { google.disconnect(deleteCalendar) }
            },
            onGoogleCancelDisconnect = { confirmingDisconnect = false },
            onGoogleChooseCalendars = {
                google.dismissMessage()
                step = CalendarsStep.GoogleCalendars
            },
            onGoogleToggleCalendar = { id, enabled ->
                environment.scope.launch { setCalendarSelection(google, id, enabled, environment) }
            },
            onGoogleRetryCalendars = {
                scope.launch { google.loadCalendars() }
            },
        ),
        modifier = modifier
            .fillMaxSize()
            .background(RalvoliaTheme.colors.paper)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    )
}

/**
 * A null status yields an unavailable, not-connected state with empty text, a null timestamp and
 * zero counts.
 */
private fun googleUi(
    status: GoogleCalendarStatus?,
    working: Boolean,
    message: GoogleCalendarMessage?,
    confirmingDisconnect: Boolean,
    zone: ZoneId,
): GoogleCalendarUi = GoogleCalendarUi(
    available = status?.available == true,
    connection = when {
        // Order matters: a status that is both active and needing reconnect shows as Active.
        status == null -> GoogleConnection.NotConnected
        status.isActive -> GoogleConnection.Active
        status.needsReconnect -> GoogleConnection.NeedsReconnect
        else -> GoogleConnection.NotConnected
    },
    email = status?.email.orEmpty(),
    // Missing or blank names fall back to the default calendar name.
    calendarName = status?.calendarName?.takeIf { it.isNotBlank() } ?: "Tempora",
    lastSynced = status?.lastSynced?.let { LAST_SYNCED.withZone(zone).format(it) },
    twoWay = status?.mode == "two_way",
    upgradeRequired = status?.needsScopeUpgrade == true,
    canChooseCalendars = status?.offersCalendarChoice == true,
    selectedCalendars = status?.selectedCalendars ?: 0,
    readOnlyItems = status?.readOnlyItems ?: 0,
    lastPulled = status?.lastPulled?.let { LAST_SYNCED.withZone(zone).format(it) },
    lastError = status?.lastError.orEmpty(),
    working = working,
    message = message,
    confirmingDisconnect = confirmingDisconnect,
)

/**
 * Builds a browsable VIEW intent carrying the Custom Tabs session extra, so browsers that support
 * it open a tab and others open normally.
 */
private fun Context.openInCustomTab(url: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .putExtras(
            Bundle().apply { putBinder(EXTRA_CUSTOM_TABS_SESSION, null) },
        )
    // Without an activity the launch needs a new task.
    if (findActivity() == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // True means an activity accepted the intent; false means none could handle the URL.
    return try {
        startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

/** Custom Tabs session extra; a null binder opens a tab without a session. */
private const val EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION"

/** Messages that end a browser round trip. */
private val BROWSER_OUTCOMES = setOf(
    GoogleCalendarMessage.Connected,
    GoogleCalendarMessage.Denied,
    GoogleCalendarMessage.Expired,
    GoogleCalendarMessage.Failed,
)

/**
 * A localized medium date with a short time in the default locale. The zone is supplied per call
 * through withZone, so one shared immutable formatter serves every status.
 */
private val LAST_SYNCED: DateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(
    FormatStyle.MEDIUM,
    FormatStyle.SHORT,
)
