/*
 * Builds the Schedule tab from injected app services. The route reads the auth phase, the user and
 * the time-zone preference, derives an owner id and a zone, and keys the screen on that owner. The
 * screen collects the schedule, memo and device-calendar flows, ignores any list whose store
 * reports a different active owner, and narrows the rest to the selected date through
 * scheduleDayFor. Effects activate and refresh the stores for each owner, refresh the calendar on
 * resume and on system calendar changes, and close detail pages whose item has gone. Callbacks
 * change local state or launch store writes, and each completed item raises the count that plays
 * the spark overlay.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.appcore.DeviceCalendarSync
import ai.ralvolia.appcore.MemoStore
import ai.ralvolia.appcore.accountZone
import ai.ralvolia.appcore.platform.CalendarChangeObserver
import ai.ralvolia.designsystem.SparkShower
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.ScheduleItem
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

/** The Schedule tab, assembled from injected app services. */
@Composable
fun ScheduleTabRoute(
    environment: AppEnvironment,
    calendarSync: DeviceCalendarSync,
    onOpenCalendars: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val store = rememberDeviceCalendarStore(environment)
    val phase by environment.auth.phase.collectAsStateWithLifecycle()
    val user by environment.auth.user.collectAsStateWithLifecycle()
    // A user is taken only in the Authenticated phase. A user object that is still present in any
    // other phase gives a null owner, so the screen shows its signed-out state.
    val ownerId = if (phase == AuthSession.Phase.Authenticated) user?.id else null
    val timeZone by environment.focusStore.timeZonePreference.collectAsStateWithLifecycle()
    // The zone is rebuilt only when the preference value changes, so recompositions reuse the same
    // ZoneId.
    val zone = remember(timeZone) { accountZone(timeZone) }

    // Rebuild the whole screen state when the signed-in account changes.
    key(ownerId) {
        ScheduleTabScreen(
            environment = environment,
            store = store,
            ownerId = ownerId,
            zone = zone,
            onOpenCalendars = onOpenCalendars,
            modifier = modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
        )
    }
}

/**
 * Holds all per-owner UI state. Because the route wraps this in key(ownerId), switching accounts
 * discards every remember and rememberSaveable slot here.
 */
@Composable
private fun ScheduleTabScreen(
    environment: AppEnvironment,
    store: DeviceCalendarStore,
    ownerId: String?,
    zone: ZoneId,
    onOpenCalendars: () -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val schedules by environment.productivityStore.schedules.collectAsStateWithLifecycle()
    val scheduleOwner by environment.productivityStore.activeUserId.collectAsStateWithLifecycle()
    val memos by environment.memoStore.memos.collectAsStateWithLifecycle()
    val memoOwner by environment.memoStore.activeUserId.collectAsStateWithLifecycle()
    val memosLoading by environment.memoStore.isLoading.collectAsStateWithLifecycle()
    val calendarOwner by store.activeOwnerId.collectAsStateWithLifecycle()
    val calendarEvents by store.events.collectAsStateWithLifecycle()
    val calendarConnected by store.isConnected.collectAsStateWithLifecycle()
    val calendarError by store.error.collectAsStateWithLifecycle()
    val calendarAccess by store.hasAccess.collectAsStateWithLifecycle()

    // The clock is read only at first composition and on each ON_RESUME. While the screen stays
    // resumed, today does not advance past midnight.
    val now = remember { mutableStateOf(Instant.now()) }
    val today = now.value.atZone(zone).toLocalDate()
    // The selected day and the week anchor are stored as epoch-day Longs so they survive saved
    // state. Both start at today only when first created.
    val selectedDay = rememberSaveable { mutableLongStateOf(today.toEpochDay()) }
    val weekAnchor = rememberSaveable { mutableLongStateOf(today.toEpochDay()) }
    val selectedDate = LocalDate.ofEpochDay(selectedDay.longValue)
    val expanded = remember { mutableStateOf(emptySet<ScheduleSection>()) }
    val updateFailed = remember { mutableStateOf(false) }
    // This is a running count, never reset here, that is handed to SparkShower as playCount. Each
    // increment requests another play.
    val celebrations = remember { mutableIntStateOf(0) }
    val externalDetail = remember { mutableStateOf<ScheduleReadOnlyDetail?>(null) }
    val selectedItemId = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf<ScheduleDraft?>(null) }
    val confirmingDelete = remember { mutableStateOf(false) }
    // Set while a delete or save is in flight. It blocks repeat submits, and it stops the
    // selection-clearing effect below from closing the page mid-delete.
    val mutating = remember { mutableStateOf(false) }
    val mutationError = remember { mutableStateOf<String?>(null) }

    val ownerLoaded = ownerId != null
    // This also requires the store to report a connection, unlike loadedExternal below, which
    // checks only the owner. Marks and calendarIsConnected use this stricter test.
    val calendarMatchesAccount = ownerId != null && calendarOwner == ownerId && calendarConnected
    // Store lists can still hold another account's data until their activeUserId switches.
    // Comparing owners shows an empty list instead.
    val loadedSchedules = if (ownerId != null && scheduleOwner == ownerId) schedules else emptyList()
    val loadedMemos = if (ownerId != null && memoOwner == ownerId) memos else emptyList()
    val loadedExternal = if (ownerId != null && calendarOwner == ownerId) calendarEvents else emptyList()
    val day = scheduleDayFor(
        zone,
        loadedSchedules,
        loadedMemos,
        loadedExternal,
        selectedDate,
    )
    // These wrappers let effects keyed on ownerId or the selected day read the newest day and
    // today without restarting.
    val currentSelectedDay by rememberUpdatedState(day)
    val currentToday by rememberUpdatedState(today)

    // Runs for each non-null owner. It activates the calendar store first, then awaits the memo
    // refresh and the schedule refresh in turn. After that it expands the section relevantSection
    // picks for the current hour, or none when it returns null.
    LaunchedEffect(ownerId) {
        if (ownerId == null) return@LaunchedEffect
        store.activate(ownerId, zone)
        environment.memoStore.refresh()
        environment.productivityStore.refreshSchedules()
        expanded.value = currentSelectedDay.relevantSection(
            currentSelectedDay.date == currentToday,
            Instant.now().atZone(zone).hour,
        )?.let(::setOf).orEmpty()
    }

    // Recomputes the expanded section whenever the selected day or the zone id changes. On first
    // composition it runs alongside the owner effect above.
    LaunchedEffect(selectedDay.longValue, zone.id) {
        expanded.value = currentSelectedDay.relevantSection(
            currentSelectedDay.date == currentToday,
            Instant.now().atZone(zone).hour,
        )?.let(::setOf).orEmpty()
    }

    // Each resume refreshes the clock so today can roll over. It also reloads device calendar
    // events in the current zone.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        now.value = Instant.now()
        scope.launch { store.refresh(zone) }
    }

    // The change observer exists only while calendar access is granted. It is closed and
    // registered again when access or the zone changes, so its callback always refreshes with the
    // zone it was registered under.
    DisposableEffect(calendarAccess, zone) {
        val registration = if (calendarAccess) {
            CalendarChangeObserver.register(context) {
                scope.launch { store.refresh(zone) }
            }
        } else {
            null
        }
        onDispose { registration?.close() }
    }

    // Closes an open read-only detail only when it is external and access was revoked or its id is
    // no longer among the events. Details that are not external stay open.
    LaunchedEffect(calendarEvents, calendarAccess) {
        val detail = externalDetail.value ?: return@LaunchedEffect
        if (detail.external && (!calendarAccess || calendarEvents.none { event -> event.id == detail.id })) {
            externalDetail.value = null
        }
    }

    val visibleWeekStart = LocalDate.ofEpochDay(weekAnchor.longValue)
    // A day of the visible week is marked if a memo date string equals its dayKey, a schedule
    // covers it, or the calendar matches this account and an event occurs on it in the zone.
    val markedDays = if (ownerId == null) {
        emptySet()
    } else {
        // Memos with an empty date string are dropped so they never match a day key.
        val memoDates = loadedMemos.map { it.date }.filter { it.isNotEmpty() }.toSet()
        weekDays(visibleWeekStart).filter { day ->
            val iso = day.dayKey()
            iso in memoDates ||
                loadedSchedules.any { it.covers(iso) } ||
                (calendarMatchesAccount && loadedExternal.any { it.occursOn(day, zone) })
        }.toSet()
    }

    // Previous and next shift the anchor and the selection by seven days together, which keeps the
    // weekday. For example, anchor 19000 with selection 19003 becomes 18993 and 18996. Opening the
    // calendars is ignored while signed out. Opening a schedule clears the earlier detail and
    // editor state before it sets the new id.
    val actions = ScheduleTabActions(
        onPreviousWeek = {
            weekAnchor.longValue -= 7L
            selectedDay.longValue -= 7L
        },
        onNextWeek = {
            weekAnchor.longValue += 7L
            selectedDay.longValue += 7L
        },
        onReturnToday = {
            weekAnchor.longValue = today.toEpochDay()
            selectedDay.longValue = today.toEpochDay()
        },
        onSelectDate = { day -> selectedDay.longValue = day.toEpochDay() },
        onOpenCalendars = { if (ownerLoaded) onOpenCalendars() },
        onToggleSection = { section ->
            expanded.value = if (section in expanded.value) expanded.value - section else expanded.value + section
        },
        onToggleSchedule = { item ->
            environment.scope.launch {
                // Runs on the environment scope, not the composition scope, so the write continues
                // even if this screen leaves composition. The done flag is flipped before saving.
                val saved = environment.productivityStore.update(item.copy(done = !item.done))
                if (saved) {
                    // Celebrates only a change from not done to done. Unchecking an item saves
                    // quietly.
                    if (!item.done) celebrations.intValue += 1
                } else {
                    // A failed save sets the flag that shows the update error and the retry
                    // action.
                    updateFailed.value = true
                }
            }
        },
        onToggleMemo = { memo ->
            environment.scope.launch {
                // Passes the current online flag to the memo store. The result is either Synced,
                // Pending or Failed.
                val result = environment.memoStore.toggleDone(memo, environment.connectivity.isOnline.value)
                when (result) {
                    // A queued Pending change counts as success for the celebration, the same as
                    // Synced.
                    MemoStore.MutationResult.Synced,
                    MemoStore.MutationResult.Pending,
                    -> if (!memo.done) celebrations.intValue += 1

                    MemoStore.MutationResult.Failed -> updateFailed.value = true
                }
            }
        },
        onOpenDetail = { externalDetail.value = it },
        onOpenSchedule = { item ->
            selectedItemId.value = null
            draft.value = null
            confirmingDelete.value = false
            mutationError.value = null
            selectedItemId.value = item.id
        },
        onRetry = {
            scope.launch {
                // Clears the error before the refreshes so the banner hides at once. Then memos
                // and schedules reload one after the other.
                updateFailed.value = false
                environment.memoStore.refresh()
                environment.productivityStore.refreshSchedules()
            }
        },
    )

    // The lists come from the selected day only, while markedDates covers the whole visible week.
    // isLoading reflects only the memo store.
    val state = ScheduleTabUiState(
        isSignedIn = ownerLoaded,
        zone = zone,
        today = today,
        selectedDate = selectedDate,
        visibleWeek = visibleWeekStart,
        markedDates = markedDays,
        schedules = day.schedules,
        memos = day.memos,
        calendarEvents = day.events,
        expanded = expanded.value,
        isLoading = memosLoading,
        calendarIsConnected = calendarMatchesAccount,
        calendarError = calendarError,
        showsUpdateError = updateFailed.value,
    )

    // SparkShower is drawn after the content, so it paints on top of it at full size.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        ScheduleTabContent(state, actions, Modifier.fillMaxSize())
        SparkShower(playCount = celebrations.intValue, modifier = Modifier.fillMaxSize())
    }

    // The read-only detail is composed outside the Box, after it. Its close callback clears the
    // detail.
    externalDetail.value?.let { detail -> ScheduleReadOnlyDetailPage(detail) { externalDetail.value = null } }

    // The selection is resolved by id against the current list, so the page always shows the
    // store's latest copy. It is null once that id is missing.
    val selectedItem = selectedItemId.value?.let { id -> loadedSchedules.firstOrNull { it.id == id } }

    // Keyed on whether the item resolves, so this reruns when it disappears. It clears every
    // detail field unless a mutation is in flight.
    LaunchedEffect(selectedItemId.value, selectedItem == null) {
        if (selectedItemId.value != null && selectedItem == null && !mutating.value) {
            selectedItemId.value = null
            draft.value = null
            confirmingDelete.value = false
            mutationError.value = null
        }
    }

    // Discards any open draft as soon as the selected item reports itself as read-only.
    LaunchedEffect(selectedItem?.isReadOnly) {
        if (selectedItem?.isReadOnly == true) {
            draft.value = null
        }
    }

    // Copied to a local val so the lambdas below capture a non-null item.
    val itemToPresent = selectedItem
    if (itemToPresent != null) {
        val detailState = ScheduleItemDetailUi(
            item = itemToPresent,
            zone = zone,
            confirmingDelete = confirmingDelete.value,
            working = mutating.value,
            error = mutationError.value,
        )
        val detailActions = ScheduleItemDetailActions(
            onBack = {
                selectedItemId.value = null
                draft.value = null
                confirmingDelete.value = false
                mutationError.value = null
            },
            onToggleDone = {
                environment.scope.launch {
                    // Uses the item captured at this composition. It follows the same celebrate or
                    // flag-error rule as the list toggle.
                    val saved = environment.productivityStore.update(itemToPresent.copy(done = !itemToPresent.done))
                    if (saved) {
                        if (!itemToPresent.done) celebrations.intValue += 1
                    } else {
                        updateFailed.value = true
                    }
                }
            },
            onEdit = {
                if (!itemToPresent.isReadOnly) {
                    mutationError.value = null
                    // Any non-null draft makes ScheduleItemPage show the editor state built below.
                    draft.value = ScheduleDraft.of(itemToPresent)
                }
            },
            onDelete = { if (!itemToPresent.isReadOnly) confirmingDelete.value = true },
            onConfirmDelete = {
                if (!mutating.value) {
                    // Hides the confirmation and marks the page as working before the suspended
                    // delete. On success it closes the whole page. On failure it shows the store's
                    // lastError, or the fallback string, and then clears the store error.
                    confirmingDelete.value = false
                    mutating.value = true
                    mutationError.value = null
                    environment.scope.launch {
                        val deleted = environment.productivityStore.delete(itemToPresent.id)
                        if (deleted) {
                            selectedItemId.value = null
                            draft.value = null
                            confirmingDelete.value = false
                            mutationError.value = null
                        } else {
                            mutationError.value = environment.productivityStore.lastError.value
                                ?: context.getString(R.string.schedule_delete_failed)
                            environment.productivityStore.clearError()
                        }
                        // Cleared on both branches, which lets the selection-clearing effect act
                        // again.
                        mutating.value = false
                    }
                }
            },
            onCancelDelete = { confirmingDelete.value = false },
        )
        // A null editor state means no draft exists, so only the detail page is shown.
        val editorState = draft.value?.let { value ->
            ScheduleEditorUi(
                draft = value,
                zone = zone,
                working = mutating.value,
                error = mutationError.value,
            )
        }
        val editorActions = ScheduleEditorActions(
            onBack = {
                draft.value = null
                mutationError.value = null
            },
            onChange = { draft.value = it },
            onSave = {
                val currentDraft = draft.value
                if (currentDraft != null && !mutating.value && currentDraft.canSave) {
                    // Saves only when a draft exists, no mutation is running and the draft reports
                    // canSave. applyTo builds the updated item from the draft and the shown item.
                    mutating.value = true
                    mutationError.value = null
                    environment.scope.launch {
                        val saved = environment.productivityStore.update(currentDraft.applyTo(itemToPresent))
                        if (saved) {
                            // Success drops the draft and returns to the detail page, which then
                            // reads the updated item from the store list.
                            draft.value = null
                        } else {
                            mutationError.value = environment.productivityStore.lastError.value
                                ?: context.getString(R.string.schedule_save_failed)
                            environment.productivityStore.clearError()
                        }
                        mutating.value = false
                    }
                }
            },
        )
        ScheduleItemPage(detailState, detailActions, editorState, editorActions)
    }
}

/**
 * Builds the content for one date. Schedules are narrowed by `on`, memos by an exact match of the
 * date string, and external events by occursOn in the given zone.
 */
private fun scheduleDayFor(
    zone: ZoneId,
    schedules: List<ScheduleItem>,
    memos: List<MemoItem>,
    externalEvents: List<DeviceCalendarEvent>,
    date: LocalDate,
): ScheduleDay {
    // A memo counts only when its date string is exactly equal to this key. No date parsing takes
    // place.
    val iso = date.dayKey()
    return ScheduleDay(
        date = date,
        zone = zone,
        schedules = schedules.`on`(date),
        memos = memos.filter { it.date == iso },
        events = externalEvents.filter { it.occursOn(date, zone) },
    )
}
