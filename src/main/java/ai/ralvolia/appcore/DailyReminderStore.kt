/*
 * Keeps one active user's daily reminder preferences, publishes them as StateFlows and keeps the
 * scheduler's pending requests in line with them. activate loads each check-in kind's stored JSON
 * preference, set changes and saves one kind, and both end in reconcile, which clears the owner's
 * requests and reschedules the enabled ones only when authorization allows. The listener
 * registered in init also runs reconcile on time-zone changes, and close unregisters it. Failures
 * inside reconcile, other than cancellation, go to lastError instead of propagating.
 */
package ai.ralvolia.appcore

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Observable owner of scoped reminder state and reconciliation.
 */
public class DailyReminderStore(
    private val scheduler: DailyReminderScheduler,
    private val storage: DailyReminderPreferenceStorage,
    private val scope: CoroutineScope,
    private val errorText: ErrorText = ErrorText.Message
) {
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode, and encodeDefaults writes
     * every field into each saved record.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val _activeUserId = MutableStateFlow<String?>(null)
    private val _preferences = MutableStateFlow<Map<DailyCheckIn, DailyReminderPreference>>(emptyMap())
    private val _authorizationStatus = MutableStateFlow(DailyReminderAuthorization.NotDetermined)
    private val _lastError = MutableStateFlow<String?>(null)

    public val activeUserId: StateFlow<String?> = _activeUserId.asStateFlow()
    public val preferences: StateFlow<Map<DailyCheckIn, DailyReminderPreference>> = _preferences.asStateFlow()
    public val authorizationStatus: StateFlow<DailyReminderAuthorization> = _authorizationStatus.asStateFlow()
    public val lastError: StateFlow<String?> = _lastError.asStateFlow()

    init {
        // The callback launches on the scope because reconcile suspends, and it passes false so a
        // time-zone change never prompts for permission.
        scheduler.setTimeZoneChangeListener { scope.launch { reconcile(false) } }
    }

    public fun close() { scheduler.setTimeZoneChangeListener(null) }

    public fun activate(userId: String) {
        // An empty id is ignored and leaves the current user and preferences unchanged.
        if (userId.isEmpty()) return
        val previous = _activeUserId.value
        // Switching users removes the previous owner's requests so they stop firing. Re-activating
        // the same user keeps them until reconcile replaces them.
        if (previous != null && previous != userId) removeRequests(previous)
        _activeUserId.value = userId
        // Every kind gets an entry: a missing or undecodable record falls back to enabled's
        // default with the kind's default hour.
        _preferences.value = DailyCheckIn.entries.associateWith { kind ->
            storage.string(DailyReminderKeys.storage(userId, kind))
                ?.let { runCatching { json.decodeFromString(DailyReminderPreference.serializer(), it) }.getOrNull() }
                ?: DailyReminderPreference(hour = kind.defaultHour)
        }
        scope.launch { reconcile(false) }
    }

    public fun deactivate(deleting: String? = null) {
        _activeUserId.value?.let(::removeRequests)
        // The deleted owner's stored records are removed by that id, which need not match the
        // active user.
        deleting?.let { owner -> DailyCheckIn.entries.forEach { storage.remove(DailyReminderKeys.storage(owner, it)) } }
        _activeUserId.value = null
        _preferences.value = emptyMap()
    }

    public suspend fun set(kind: DailyCheckIn, enabled: Boolean? = null, hour: Int? = null, minute: Int? = null) {
        // Without an active user nothing is changed or stored.
        val owner = _activeUserId.value ?: return
        val current = _preferences.value[kind] ?: DailyReminderPreference(hour = kind.defaultHour)
        val next = current
            .let { p -> enabled?.let { p.copy(enabled = it) } ?: p }
            .let { p -> hour?.let { p.copy(hour = it.coerceIn(0, 23)) } ?: p }
            .let { p -> minute?.let { p.copy(minute = it.coerceIn(0, 59)) } ?: p }
        _preferences.value = _preferences.value + (kind to next)
        storage.setString(DailyReminderKeys.storage(owner, kind), json.encodeToString(DailyReminderPreference.serializer(), next))
        // Only enabling a reminder may prompt for permission; disabling reconciles silently.
        reconcile(next.enabled)
    }

    public suspend fun reconcile(requestPermission: Boolean) {
        try {
            val owner = _activeUserId.value ?: return
            _authorizationStatus.value = scheduler.authorizationStatus()
            if (requestPermission && _authorizationStatus.value == DailyReminderAuthorization.NotDetermined)
                _authorizationStatus.value = scheduler.requestAuthorization()
            // If the active user changed during the suspending authorization calls, stop so the
            // old owner's requests aren't rescheduled.
            if (_activeUserId.value != owner) return
            // Removal comes before the authorization check, so an unauthorized state ends with no
            // pending requests.
            removeRequests(owner)
            val authorization = _authorizationStatus.value
            // Without permission the stale requests stay removed and the last error is kept.
            if (authorization != DailyReminderAuthorization.Authorized &&
                authorization != DailyReminderAuthorization.Provisional
            ) return
            DailyCheckIn.entries.forEach { kind ->
                val p = _preferences.value[kind]
                // Kinds that are missing or disabled are skipped.
                if (p?.enabled == true) scheduler.schedule(
                    DailyReminderRequest(DailyReminderKeys.request(owner, kind), owner, kind, p.hour, p.minute)
                )
            }
            // The error is cleared only after every enabled kind was scheduled without throwing.
            _lastError.value = null
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not recorded as an error.
            throw cancelled
        } catch (error: Exception) {
            _lastError.value = errorText.of(error)
        }
    }

    private fun removeRequests(owner: String) {
        // Request ids for all kinds are removed, whether or not each was scheduled.
        scheduler.remove(DailyCheckIn.entries.map { DailyReminderKeys.request(owner, it) })
    }
}
