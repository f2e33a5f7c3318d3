/*
 * Holds one active user's schedules and completion events as observable state flows, filled from
 * the local cache on activate and replaced by server refreshes afterwards. User switches and the
 * publishing of refresh and mutation results run under storeLock, while network calls run outside
 * it. Each network method captures the active user id before its request and drops the result, or
 * its error, when the user has changed by the time it returns. Mutations call the API, patch or
 * reload local state, then refresh schedules or completions. Cancellation is rethrown, and other
 * failures become lastError text through errorText.
 */
package ai.ralvolia.appcore

import ai.ralvolia.database.ProductivityCache
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.apiJson
import ai.ralvolia.network.endpoints.ScheduleApi
import ai.ralvolia.network.endpoints.isScheduleReadOnly
import ai.ralvolia.network.models.CompletionEvent
import ai.ralvolia.network.models.CompletionEventsResponse
import ai.ralvolia.network.models.ScheduleItem
import ai.ralvolia.network.models.ScheduleItemResponse
import ai.ralvolia.network.models.ScheduleListResponse
import java.time.Clock
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/** Loads, caches, and maintains schedules and completion events for one user. */
public class ProductivityStore public constructor(
    private val api: ApiClient,
    private val cache: ProductivityCache,
    private val clock: Clock = Clock.systemUTC(),
    private val errorText: ErrorText = ErrorText.Message,
) {
    /**
     * Serializes user switches against the publishing of results, so an owner check and the writes
     * that follow it cannot interleave with activate or deactivate; requests themselves do not
     * hold it.
     */
    private val storeLock = Mutex()

    /**
     * Null means no session, and every refresh or mutation then returns early without touching
     * lastError.
     */
    private val _activeUserId = MutableStateFlow<String?>(null)
    public val activeUserId: StateFlow<String?> = _activeUserId.asStateFlow()
    /**
     * Timestamp for updatedAt values: an ISO-8601 UTC instant from the injected clock with
     * fractional seconds removed.
     */
    private fun now(): String = Instant.now(clock).truncatedTo(ChronoUnit.SECONDS).toString()
    /**
     * Any parse failure yields null, which callers turn into an empty list.
     */
    private fun <T> decode(payload: String, serializer: KSerializer<T>): T? = runCatching {
        apiJson.decodeFromString(serializer, payload)
    }.getOrNull()
    private val _schedules = MutableStateFlow<List<ScheduleItem>>(emptyList())
    public val schedules: StateFlow<List<ScheduleItem>> = _schedules.asStateFlow()
    private val _completionEvents = MutableStateFlow<List<CompletionEvent>>(emptyList())
    public val completionEvents: StateFlow<List<CompletionEvent>> = _completionEvents.asStateFlow()
    /**
     * Set from the cache row on activate, or to now() once a refreshed schedule list has been
     * written to the cache; null when nothing is cached.
     */
    private val _scheduleUpdatedAt = MutableStateFlow<String?>(null)
    public val scheduleUpdatedAt: StateFlow<String?> = _scheduleUpdatedAt.asStateFlow()
    /**
     * Same rules as scheduleUpdatedAt, applied to completion events.
     */
    private val _statisticsUpdatedAt = MutableStateFlow<String?>(null)
    public val statisticsUpdatedAt: StateFlow<String?> = _statisticsUpdatedAt.asStateFlow()
    private val _lastError = MutableStateFlow<String?>(null)
    public val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** Clears the most recent load, cache, or mutation error. */
    public fun clearError() {
        _lastError.value = null
    }

    /**
     * Switches to the given user and publishes its cached schedules and completion events;
     * unreadable cache entries fall back to empty data.
     */
    public suspend fun activate(userId: String) {
        storeLock.withLock {
            // A failed cache read leaves the entry null, so the user is still published, just with
            // empty data.
            val cachedSchedule = runCatching { cache.get(userId, SCHEDULE) }.rethrowCancellation().getOrNull()
            val cachedCompletions = runCatching { cache.get(userId, COMPLETIONS) }.rethrowCancellation().getOrNull()
            _activeUserId.value = userId
            _schedules.value = cachedSchedule?.let { decode(it.payload, scheduleList) } ?: emptyList()
            _scheduleUpdatedAt.value = cachedSchedule?.updatedAt
            _completionEvents.value = cachedCompletions?.let { decode(it.payload, eventList) } ?: emptyList()
            _statisticsUpdatedAt.value = cachedCompletions?.updatedAt
            // Clears any error left by the previous user.
            _lastError.value = null
        }
    }

    /**
     * Deletes the owner's cached rows when `ownerId` is given (a no-op when it is null),
     * then resets every published value.
     */
    public suspend fun deactivate(ownerId: String? = null) {
        storeLock.withLock {
            // The result of the delete is discarded, so a failing cache delete still lets the
            // in-memory reset go ahead.
            if (ownerId != null) runCatching { cache.delete(ownerId) }.rethrowCancellation()
            _activeUserId.value = null
            _schedules.value = emptyList()
            _completionEvents.value = emptyList()
            _scheduleUpdatedAt.value = null
            _statisticsUpdatedAt.value = null
            _lastError.value = null
        }
    }

    /** Refreshes the schedule set; on failure publishes the error and keeps stale data. */
    public suspend fun refreshSchedules() {
        // The owner is captured before the suspension so the response can be matched to the user
        // who asked for it.
        val requestOwner = _activeUserId.value ?: return
        try {
            val listed = api.send(ScheduleApi.list(), ScheduleListResponse.serializer())
            storeLock.withLock {
                // return@withLock leaves only the locked block; a response for a previous user is
                // neither published nor cached under that user's id.
                if (_activeUserId.value != requestOwner) return@withLock
                // Published before the cache write so fresh server data stays visible even when
                // persisting it fails.
                _schedules.value = listed.items
                try {
                    cache.set(requestOwner, SCHEDULE, apiJson.encodeToString(scheduleList, listed.items))
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    // Fresh server data stays visible when only the cache write fails.
                    _lastError.value = errorText.of(cause)
                    return@withLock
                }
                // The timestamp advances only after the cache holds the same list, so it reflects
                // persisted data.
                _scheduleUpdatedAt.value = now()
                _lastError.value = null
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // A concurrent user switch must not publish an old owner's error.
            if (_activeUserId.value != requestOwner) return
            _lastError.value = errorText.of(cause)
        }
    }

    /** Refreshes completion events; on failure publishes the error and keeps stale data. */
    public suspend fun refreshCompletions() {
        // Mirrors refreshSchedules for completion events, advancing statisticsUpdatedAt instead.
        val requestOwner = _activeUserId.value ?: return
        try {
            val loaded = api.send(ScheduleApi.completions(), CompletionEventsResponse.serializer())
            storeLock.withLock {
                if (_activeUserId.value != requestOwner) return@withLock
                _completionEvents.value = loaded.events
                try {
                    cache.set(requestOwner, COMPLETIONS, apiJson.encodeToString(eventList, loaded.events))
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    // Fresh statistics stay visible when only the cache write fails.
                    _lastError.value = errorText.of(cause)
                    return@withLock
                }
                _statisticsUpdatedAt.value = now()
                _lastError.value = null
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            if (_activeUserId.value != requestOwner) return
            _lastError.value = errorText.of(cause)
        }
    }

    /**
     * Creates the given schedules, then refreshes the schedule set; returns true when no
     * error remains afterwards.
     */
    public suspend fun create(items: List<ScheduleItem>): Boolean {
        val requestOwner = _activeUserId.value
        // No user or an empty list returns false without setting an error.
        if (requestOwner == null || items.isEmpty()) return false
        try {
            // The response is not merged; the full list is reloaded by refreshSchedules instead.
            api.send(ScheduleApi.create(items), ScheduleListResponse.serializer())
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // A stale request from an earlier owner must not surface its failure after a user switch.
            if (_activeUserId.value == requestOwner) {
                _lastError.value = errorText.of(cause)
            }
            return false
        }
        if (_activeUserId.value != requestOwner) return false
        refreshSchedules()
        // A successful refresh clears lastError, so true means both the create and the reload
        // succeeded for this owner.
        return _lastError.value == null
    }

    /** Updates one schedule, then refreshes completion statistics. */
    public suspend fun update(item: ScheduleItem): Boolean {
        val requestOwner = _activeUserId.value ?: return false
        val updated = try {
            // The server's returned item, not the caller's copy, replaces the local entry.
            api.send(ScheduleApi.update(item), ScheduleItemResponse.serializer())
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            failed(cause, requestOwner)
            return false
        }
        val cached = try {
            storeLock.withLock {
                if (_activeUserId.value != requestOwner) return@withLock false
                // An id that is not in the local list leaves it unchanged, but the list is still
                // re-cached and the timestamp advanced.
                val index = _schedules.value.indexOfFirst { it.id == item.id }
                if (index >= 0) {
                    val replaced = _schedules.value.toMutableList()
                    replaced[index] = updated.item
                    _schedules.value = replaced
                }
                // A cache write failure here is handled by the outer catch after the in-memory
                // list has already been replaced.
                cache.set(requestOwner, SCHEDULE, apiJson.encodeToString(scheduleList, _schedules.value))
                _scheduleUpdatedAt.value = now()
                true
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            failed(cause, requestOwner)
            return false
        }
        if (!cached) return false
        // Returns true even when this refresh fails; that failure appears only in lastError.
        refreshCompletions()
        return true
    }

    /** Deletes a schedule, drops it locally, then refreshes completion statistics. */
    public suspend fun delete(id: String): Boolean {
        val requestOwner = _activeUserId.value ?: return false
        try {
            api.send(ScheduleApi.delete(id))
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            failed(cause, requestOwner)
            return false
        }
        val cached = try {
            storeLock.withLock {
                if (_activeUserId.value != requestOwner) return@withLock false
                // Filtering by id makes an unknown id a no-op on the local list.
                _schedules.value = _schedules.value.filterNot { it.id == id }
                cache.set(requestOwner, SCHEDULE, apiJson.encodeToString(scheduleList, _schedules.value))
                true
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            failed(cause, requestOwner)
            return false
        }
        if (!cached) return false
        refreshCompletions()
        return true
    }

    /**
     * Shared failure path for update and delete; only a schedule-read-only error triggers a
     * schedule reload.
     */
    private suspend fun failed(error: Exception, requestOwner: String) {
        // A stale mutation from an earlier owner must surface neither failure nor readonly
        // recovery refresh in a newer owner's session.
        if (_activeUserId.value != requestOwner) return
        if (!error.isScheduleReadOnly()) {
            _lastError.value = errorText.of(error)
            return
        }
        // The reload runs before the error is published because a successful refresh clears
        // lastError and would erase it.
        refreshSchedules()
        // The refresh suspended, so ownership is checked again before publishing.
        if (_activeUserId.value != requestOwner) return
        _lastError.value = errorText.of(error)
    }

    private companion object {
        /**
         * Cache keys per user; each row stores the JSON list encoded with the matching serializer
         * below.
         */
        const val SCHEDULE = "schedule"
        const val COMPLETIONS = "completions"
        val scheduleList = ListSerializer(ScheduleItem.serializer())
        val eventList = ListSerializer(CompletionEvent.serializer())
    }
}
