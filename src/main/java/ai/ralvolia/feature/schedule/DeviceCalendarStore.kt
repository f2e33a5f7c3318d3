/*
 * Keeps an observable view of one owner's device calendars as StateFlows: access state, calendar
 * choices, the edited selection, the connected IDs and the loaded events. Callers activate an
 * owner, which loads that owner's saved calendar IDs from preferences and then refreshes.
 * beginEditing, toggle, preview and applySelection then drive an editing session over the
 * selection, while disconnect and deactivate reset the state. Every mutex-guarded operation goes
 * through refreshLocked, which rechecks access, reloads calendars, prunes IDs to calendars still
 * present and reads events around today. A generation counter, bumped by each reset, lets a read
 * that finishes after a reset drop its results.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.CalendarSelectionPreferences
import ai.ralvolia.appcore.DeviceCalendarKind
import ai.ralvolia.appcore.DeviceCalendarReading
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * clock supplies "today" for the event window, which is computed in the zone passed to each call.
 * localZone is only used to turn all-day events into dates.
 */
class DeviceCalendarStore(
    private val reader: DeviceCalendarReading,
    private val preferences: CalendarSelectionPreferences,
    private val clock: Clock = Clock.systemUTC(),
    private val localZone: () -> ZoneId = { ZoneId.systemDefault() },
) {

    // Access is read once at construction. After that, only refreshLocked updates it.
    private val _hasAccess = MutableStateFlow(reader.hasAccess())
    val hasAccess: StateFlow<Boolean> = _hasAccess.asStateFlow()

    private val _choices = MutableStateFlow<List<DeviceCalendarChoice>>(emptyList())
    val choices: StateFlow<List<DeviceCalendarChoice>> = _choices.asStateFlow()

    private val _selectedIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedIds: StateFlow<Set<String>> = _selectedIds.asStateFlow()

    private val _connectedIds = MutableStateFlow<Set<String>>(emptySet())
    val connectedIds: StateFlow<Set<String>> = _connectedIds.asStateFlow()

    private val _events = MutableStateFlow<List<DeviceCalendarEvent>>(emptyList())
    val events: StateFlow<List<DeviceCalendarEvent>> = _events.asStateFlow()

    private val _error = MutableStateFlow<DeviceCalendarError?>(null)
    val error: StateFlow<DeviceCalendarError?> = _error.asStateFlow()

    private val _activeOwnerId = MutableStateFlow<String?>(null)
    val activeOwnerId: StateFlow<String?> = _activeOwnerId.asStateFlow()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    // Joins account and title with " · " for each connected calendar, in the sorted choice order.
    // A connected ID with no loaded choice is left out.
    fun connectedNames(): List<String> {
        val connected = _connectedIds.value
        return _choices.value
            .filter { it.id in connected }
            .map { choice -> listOf(choice.account, choice.title).joinToString(" · ") }
    }

    // IDs the owner has confirmed. The setter recomputes isConnected, which is true only when an
    // owner is active and the set is non-empty, so the owner must be assigned before this field.
    private var confirmedIds: Set<String> = emptySet()
        set(value) {
            field = value
            _isConnected.value = _activeOwnerId.value != null && value.isNotEmpty()
        }

    // IDs from the last successful calendar read. toggle and readEvents ignore any ID outside this
    // set.
    private var availableIds: Set<String> = emptySet()
    // deactivate and disconnect do not take the lock, so they can run while a locked operation is
    // suspended in the reader. Each read captures this value and discards its result if the value
    // has changed.
    private var generation = 0L
    private val lock = Mutex()

    // A null or empty owner resets everything. Re-activating the same owner keeps its confirmed
    // IDs and only refreshes.
    suspend fun activate(ownerId: String?, zone: ZoneId) {
        if (ownerId.isNullOrEmpty()) {
            deactivate()
            return
        }
        if (_activeOwnerId.value != ownerId) {
            deactivate()
            _activeOwnerId.value = ownerId
            // Runs after the owner is set, so the confirmedIds setter computes isConnected against
            // the new owner.
            confirmedIds = preferences.calendarIds(ownerId).orEmpty()
        }
        refresh(zone)
    }

    fun deactivate() {
        generation += 1
        _activeOwnerId.value = null
        confirmedIds = emptySet()
        _selectedIds.value = emptySet()
        _connectedIds.value = emptySet()
        _events.value = emptyList()
        _choices.value = emptyList()
        availableIds = emptySet()
        _error.value = null
    }

    // With loadChoices false and nothing confirmed, refreshLocked only rechecks access and reads
    // neither calendars nor events.
    suspend fun refresh(zone: ZoneId, loadChoices: Boolean = false) {
        lock.withLock {
            refreshLocked(zone, loadChoices)
        }
    }

    suspend fun beginEditing(zone: ZoneId) {
        lock.withLock {
            _error.value = null
            refreshLocked(zone, loadChoices = true)
            if (_activeOwnerId.value == null || !_hasAccess.value) {
                _selectedIds.value = emptySet()
                return@withLock
            }
            // With nothing confirmed, editing starts from the recommended calendars, meaning
            // primary Personal ones. Otherwise it starts from the connected IDs, i.e. the
            // confirmed ones still available.
            _selectedIds.value = if (confirmedIds.isEmpty()) {
                _choices.value.filter { it.isRecommended }.map { it.id }.toSet()
            } else {
                _connectedIds.value
            }
        }
    }

    fun toggle(id: String) {
        // Ignored when no owner is active, or when the ID is not among the last loaded calendars.
        if (_activeOwnerId.value == null || id !in availableIds) return
        val current = _selectedIds.value
        _selectedIds.value = if (id in current) current - id else current + id
    }

    // Reads events for the current selection without storing them. Returns an empty list if a
    // reset happened during the read.
    suspend fun preview(zone: ZoneId): List<DeviceCalendarEvent> =
        lock.withLock {
            refreshLocked(zone, loadChoices = true)
            val previewGeneration = generation
            val events = readEvents(_selectedIds.value, zone)
            if (previewGeneration != generation) emptyList() else events
        }

    // Returns false when there is no owner, no access or an empty selection, or when a reset
    // happens while events are read. Preferences and connected IDs are written before that read.
    suspend fun applySelection(zone: ZoneId): Boolean =
        lock.withLock {
            refreshLocked(zone, loadChoices = true)
            val ownerId = _activeOwnerId.value ?: return@withLock false
            val selection = _selectedIds.value
            if (!_hasAccess.value || selection.isEmpty()) return@withLock false

            confirmedIds = selection
            preferences.save(selection, ownerId)
            _connectedIds.value = selection
            val applyGeneration = generation
            val loadedEvents = readEvents(selection, zone)
            if (applyGeneration != generation) return@withLock false

            _events.value = loadedEvents
            _error.value = null
            true
        }

    fun disconnect() {
        generation += 1
        val ownerId = _activeOwnerId.value
        if (ownerId != null) {
            preferences.clear(ownerId)
        }
        confirmedIds = emptySet()
        _selectedIds.value = emptySet()
        _connectedIds.value = emptySet()
        _events.value = emptyList()
        _error.value = null
    }

    private suspend fun refreshLocked(zone: ZoneId, loadChoices: Boolean) {
        val access = reader.hasAccess()
        _hasAccess.value = access
        // Losing access clears saved selections for every owner, even when no owner is active.
        if (!access) preferences.clearAll()
        if (_activeOwnerId.value == null) return

        if (!access) {
            // AccessOff is only reported when something had been confirmed. Every other list is
            // emptied either way.
            if (confirmedIds.isNotEmpty()) _error.value = DeviceCalendarError.AccessOff
            confirmedIds = emptySet()
            _choices.value = emptyList()
            availableIds = emptySet()
            _selectedIds.value = emptySet()
            _connectedIds.value = emptySet()
            _events.value = emptyList()
            return
        }
        if (!loadChoices && confirmedIds.isEmpty()) return

        val choiceGeneration = generation
        val loadedCalendars = reader.calendars()
        if (choiceGeneration != generation) return
        // A null calendar list is treated as a failed read: access is rechecked and the previous
        // choices, selection and events stay as they were.
        val calendars = loadedCalendars ?: run {
            _hasAccess.value = reader.hasAccess()
            return
        }

        availableIds = calendars.map { it.id }.toSet()
        _choices.value = calendars.map { calendar ->
            DeviceCalendarChoice(
                id = calendar.id,
                title = calendar.title,
                accountId = calendar.accountId,
                account = calendar.accountName,
                color = calendar.color,
                kind = calendar.kind,
                isRecommended = calendar.isPrimary && calendar.kind == DeviceCalendarKind.Personal,
            )
        }.sortedWith(compareBy({ it.account }, { it.title }, { it.id }))
        // Drops calendars that disappeared from both the edited selection and the connected IDs.
        // Confirmed IDs are kept, so a calendar that returns reconnects.
        _selectedIds.value = _selectedIds.value intersect availableIds
        _connectedIds.value = confirmedIds intersect availableIds
        // Clears the error only if it is CalendarsUnavailable, so an AccessOff error survives a
        // successful reload.
        if (!confirmedIds.all { it in availableIds }) {
            _error.value = DeviceCalendarError.CalendarsUnavailable
        } else if (_error.value == DeviceCalendarError.CalendarsUnavailable) {
            _error.value = null
        }

        val loadedEvents = readEvents(_connectedIds.value, zone)
        if (choiceGeneration == generation) _events.value = loadedEvents
    }

    // Reads instances from the start of today minus 30 days up to the start of today plus 91 days,
    // in the given zone. Returns empty when there is no owner, no access, no allowed IDs or a null
    // reader result.
    private suspend fun readEvents(ids: Set<String>, zone: ZoneId): List<DeviceCalendarEvent> {
        if (_activeOwnerId.value == null || !_hasAccess.value) return emptyList()
        val allowed = ids intersect availableIds
        if (allowed.isEmpty()) return emptyList()

        val today = clock.instant().atZone(zone).toLocalDate()
        val start = today.minusDays(RANGE_PAST_DAYS).atStartOfDay(zone).toInstant()
        val end = today.plusDays(RANGE_FUTURE_DAYS).atStartOfDay(zone).toInstant()
        val instances =
            reader.instances(allowed, start, end, true)
                ?: return emptyList()
        val deviceZone = localZone()
        val seen = mutableSetOf<String>()
        return instances.mapNotNull { instance ->
            val startEpoch = instance.start.epochSecond
            // Instances sharing an eventKey and start second are collapsed; the first one returned
            // wins. The same key becomes the event id.
            if (!seen.add("${instance.eventKey}:$startEpoch")) return@mapNotNull null
            // Only all-day events get calendar dates, computed in the device zone. The end instant
            // is kept unchanged for both kinds.
            val (allDay, end, allDayRange) = if (instance.isAllDay) {
                Triple(true, instance.end, allDayDates(instance.start, instance.end, deviceZone))
            } else {
                Triple(false, instance.end, Pair<LocalDate?, LocalDate?>(null, null))
            }
            DeviceCalendarEvent(
                id = "${instance.eventKey}:$startEpoch",
                calendarId = instance.calendarId,
                title = instance.title.trim(),
                start = instance.start,
                end = end,
                isAllDay = allDay,
                source = instance.calendarLabel,
                location = instance.location?.trim()?.takeIf { it.isNotEmpty() },
                notes = instance.notes?.trim()?.takeIf { it.isNotEmpty() },
                allDayStart = allDayRange.first,
                allDayEnd = allDayRange.second,
            )
        }.sortedWith(compareBy({ it.start }, { it.title }, { it.id }))
    }

    companion object {
        const val RANGE_PAST_DAYS = 30L
        const val RANGE_FUTURE_DAYS = 91L

        /**
         * Returns an end-exclusive date range. An end after midnight rounds up to the next day,
         * and an end on or before the start date gives one day. For example, start at midnight of
         * day D and end at midnight of D+1 gives (D, D+1), and end at D 10:00 gives (D, D+1). An
         * end exactly at midnight of D gives a boundary of D, which is not after D, so the result
         * is (D, D+1).
         */
        internal fun allDayDates(
            start: Instant,
            end: Instant,
            zone: ZoneId,
        ): Pair<LocalDate, LocalDate> {
            val startDate = start.atZone(zone).toLocalDate()
            val endBoundary = end.atZone(zone).toLocalDate().let { endSide ->
                if (end > endSide.atStartOfDay(zone).toInstant()) {
                    endSide.plusDays(1)
                } else {
                    endSide
                }
            }
            val endDate = if (endBoundary <= startDate) startDate.plusDays(1) else endBoundary
            return startDate to endDate
        }
    }
}
