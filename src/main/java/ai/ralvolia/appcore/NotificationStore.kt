/*
 * Keeps the notification list, unread badge, loading flag and last error as state flows that
 * screens observe, and updates them from the notification API. Each suspending call captures the
 * generation before its request and writes its result only if [reset] has not changed it since. A
 * reply that arrives after a reset therefore cannot fill the cleared state again. Cancellation is
 * always rethrown; other failures become lastError, except in the badge-only refresh, which
 * ignores them. The mark calls change the local list and count only after the server call returns
 * without throwing.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.endpoints.NotificationApi
import ai.ralvolia.network.models.MarkAllReadResponse
import ai.ralvolia.network.models.NotificationsListResponse
import ai.ralvolia.network.models.UserNotification
import java.time.Clock
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The signed-in user's notification center: the list, the unread badge count, and marking items
 * read. [reset] bumps a generation so a reply from a previous session is dropped.
 */
class NotificationStore(
    private val api: ApiClient,
    private val clock: Clock = Clock.systemUTC(),
    private val errorText: ErrorText = ErrorText.Message,
) {
    private val _notifications = MutableStateFlow<List<UserNotification>>(emptyList())
    val notifications: StateFlow<List<UserNotification>> = _notifications.asStateFlow()

    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * Compared with the value each request captured when it started. Example: a refresh starts at
     * 3, reset makes it 4, and the reply is then discarded.
     */
    private var generation = 0L

    fun reset() {
        generation += 1
        _notifications.value = emptyList()
        _unreadCount.value = 0
        _isLoading.value = false
        _lastError.value = null
    }

    /** Loads the list; the count comes from the reply, or from the unread items when it has none. */
    suspend fun refresh() {
        // Captured before any await, so the check after the reply compares against the session
        // that made the request.
        val requested = generation
        _isLoading.value = true
        try {
            val response = api.send(NotificationApi.list(), NotificationsListResponse.serializer())
            // A discarded reply leaves the flows as [reset] left them.
            if (requested != generation) return
            val items = response.notifications ?: emptyList()
            _notifications.value = items
            // The reply's count wins even when it disagrees with the items. Example: with no count
            // in the reply and two unread items in the list, the badge becomes 2.
            _unreadCount.value = response.unreadCount ?: items.count { !it.isRead }
            _lastError.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (requested == generation) _lastError.value = errorText.of(e)
        } finally {
            // The guard also protects a newer session: if a refresh from after the reset is
            // running, a stale finally would otherwise clear its loading flag.
            if (requested == generation) _isLoading.value = false
        }
    }

    /** Refreshes only the badge count; a failure keeps the last count. */
    suspend fun refreshUnreadCount() {
        val requested = generation
        try {
            val response = api.send(NotificationApi.unreadCount(), NotificationsListResponse.serializer())
            // A reply without a count leaves the badge as it was.
            if (requested == generation) response.unreadCount?.let { _unreadCount.value = it }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    /** Marks one notification read; an item already read sends nothing. */
    suspend fun markRead(notification: UserNotification) {
        if (notification.isRead) return
        val requested = generation
        try {
            api.send(NotificationApi.markRead(notification.id))
            if (requested != generation) return
            val readAt = now()
            _notifications.value = _notifications.value.map {
                if (it.id == notification.id) it.copy(readAt = readAt) else it
            }
            // Floored at zero so a badge that is already 0 cannot go negative.
            _unreadCount.value = maxOf(0, _unreadCount.value - 1)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (requested == generation) _lastError.value = errorText.of(e)
        }
    }

    suspend fun markAllRead() {
        val requested = generation
        try {
            api.send(NotificationApi.markAllRead(), MarkAllReadResponse.serializer())
            if (requested != generation) return
            val readAt = now()
            // Items already read keep their own readAt; only unread ones get the new stamp.
            _notifications.value = _notifications.value.map { if (it.isRead) it else it.copy(readAt = readAt) }
            // Set to zero whatever the reply body says.
            _unreadCount.value = 0
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (requested == generation) _lastError.value = errorText.of(e)
        }
    }

    /**
     * ISO-8601 text in UTC with fractional seconds dropped, taken from [clock], so a fixed clock
     * gives fixed stamps.
     */
    private fun now(): String = Instant.now(clock).truncatedTo(ChronoUnit.SECONDS).toString()
}
