/*
 * Keeps the server's copy of the current owner's device calendar in step with local data. Requests
 * are debounced, and each upload waits for the one before it. Each upload reads occurrences for
 * the visible calendars around a range built from the current time, then either replaces the
 * server copy or clears it. Identical repeat uploads per owner are skipped, and consecutive
 * failures are retried on a fixed schedule of delays.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.endpoints.DeviceCalendarApi
import ai.ralvolia.network.models.DeviceCalendarUpload
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Debounced upload of the device calendar range for the current owner. */
class DeviceCalendarSync(
    private val api: ApiClient,
    private val ownerId: () -> String?,
    private val read: suspend (Set<String>, Instant, Instant) -> List<DeviceCalendarOccurrence>?,
    private val selection: CalendarSelectionPreferences,
    private val settings: DeviceCalendarSyncPreferences,
    private val zone: () -> ZoneId,
    private val scope: CoroutineScope,
    private val localZone: () -> ZoneId = { ZoneId.systemDefault() },
    private val clock: Clock = Clock.systemUTC(),
    /** Calendar ids to leave out of the upload. */
    private val excludedCalendarIds: suspend () -> Set<String> = { emptySet() },
) {
    // The last debounced or retry launch; a new schedule cancels it so only the latest request
    // runs.
    private var pending: Job? = null
    // Tail of the upload chain; each new upload joins it first, so performs never overlap.
    private var running: Deferred<Boolean>? = null
    private val lastSent: MutableMap<String, DeviceCalendarUpload> = mutableMapOf()
    // Consecutive failures; this indexes retryDelays and resets on success.
    private var failures = 0

    internal var debounce: Duration = 1.seconds
    internal var retryDelays: List<Duration> = listOf(30.seconds, 2.minutes, 10.minutes)

    fun scheduleSync(after: Duration? = null) {
        pending?.cancel()
        val wait = after ?: debounce
        pending = scope.launch {
            if (wait > Duration.ZERO) delay(wait)
            syncNow()
        }
    }

    /** Waits for any running upload, then uploads; a failure schedules the next retry delay. */
    suspend fun syncNow(): Boolean {
        val previous = running
        val task = scope.async {
            previous?.join()
            perform()
        }
        running = task
        val ok = task.await()
        // Cleared only if no later syncNow has replaced the tail meanwhile.
        if (running === task) running = null
        if (ok) {
            failures = 0
        } else if (failures < retryDelays.size) {
            val delay = retryDelays[failures]
            failures += 1
            scheduleSync(after = delay)
        }
        return ok
    }

    /** Cancels any scheduled sync and syncs immediately. */
    suspend fun backgroundRefresh(): Boolean {
        pending?.cancel()
        return syncNow()
    }

    private suspend fun perform(): Boolean {
        // No owner counts as success and sends nothing.
        val owner = ownerId() ?: return true
        val selected = selection.calendarIds(owner) ?: emptySet()
        // An empty selection skips fetching excluded ids.
        val visible = if (selected.isEmpty()) {
            selected
        } else {
            selected - excludedCalendarIds()
        }
        val reference = zone()
        val now = clock.instant()
        val range = DeviceCalendarUploadBuilder.range(now, reference)
        val occurrences = if (visible.isEmpty()) {
            null
        } else {
            // Widens the read by one day on each side of the range, so the build gets occurrences
            // just outside it.
            val margin = 1.days.toJavaDuration()
            read(
                visible,
                range.start.minus(margin),
                range.end.plus(margin),
            )
        }
        val upload = occurrences?.let {
            DeviceCalendarUploadBuilder.build(
                occurrences = it,
                selected = visible,
                now = now,
                zone = reference,
                localZone = localZone(),
            )
        }
        // Null means either no visible calendars or a read that returned null; both lead to the
        // clear path.
        if (upload == null) {
            lastSent.remove(owner)
            // A clear is only sent while the server may still hold data for this owner.
            if (!settings.serverMayHold(owner)) return true
            return try {
                api.send(DeviceCalendarApi.clear())
                settings.setServerMayHold(false, owner)
                true
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                false
            }
        }
        // An upload equal by == to the last one sent for this owner is skipped.
        if (lastSent[owner] == upload) return true
        return try {
            // Recorded before the request so a later clear is still attempted if this upload fails.
            settings.setServerMayHold(true, owner)
            api.send(DeviceCalendarApi.replace(upload))
            lastSent[owner] = upload
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }
}
