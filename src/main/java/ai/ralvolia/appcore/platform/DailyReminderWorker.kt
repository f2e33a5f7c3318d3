/*
 * Runs one daily reminder from its work input: it posts a notification only when
 * DailyReminderTiming deems the slot deliverable, then enqueues the next run with the same fields.
 * Reminders recur because each run schedules its successor, not through a periodic request.
 * workRequest builds that one-time request, writing a DailyReminderRequest into the input keys
 * that doWork reads back.
 */
package ai.ralvolia.appcore.platform

import ai.ralvolia.appcore.DailyCheckIn
import ai.ralvolia.appcore.DailyReminderRequest
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Duration
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

class DailyReminderWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // A missing id or owner, or an unknown kind raw value, returns failure before anything is
        // enqueued, which ends the chain.
        val id = inputData.getString(KEY_ID) ?: return Result.failure()
        val kind =
            DailyCheckIn.entries.firstOrNull { it.rawValue == inputData.getString(KEY_KIND) }
                ?: return Result.failure()
        val owner = inputData.getString(KEY_OWNER) ?: return Result.failure()
        // An absent hour falls back to the kind's default, and an absent minute falls back to
        // zero.
        val hour = inputData.getInt(KEY_HOUR, kind.defaultHour)
        val minute = inputData.getInt(KEY_MINUTE, 0)
        val now = ZonedDateTime.now()

        // Post only inside the delivery window; the next occurrence is always rescheduled.
        if (DailyReminderTiming.isDeliverable(now, hour, minute)) {
            DailyReminderNotifications.post(applicationContext, id, kind)
        }
        // Searching from now plus fifteen minutes keeps a run that fires just before its slot from
        // targeting that same slot again; a run at 08:50 for 09:00 targets tomorrow 09:00.
        val next = DailyReminderTiming.followingOccurrence(now, hour, minute)
        // Unique work keyed by id with APPEND_OR_REPLACE appends after this running request, or
        // replaces the existing one if it failed or was cancelled, so each id keeps one chain.
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            id,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            workRequest(
                DailyReminderRequest(id, owner, kind, hour, minute),
                Duration.between(now, next),
            ),
        )
        return Result.success()
    }

    companion object {
        /** WorkManager tag attached to every daily reminder request. */
        const val TAG: String = "ralvolia.check-in"

        internal const val KEY_ID: String = "id"
        internal const val KEY_OWNER: String = "owner"
        internal const val KEY_KIND: String = "kind"
        internal const val KEY_HOUR: String = "hour"
        internal const val KEY_MINUTE: String = "minute"

        internal fun workRequest(
            request: DailyReminderRequest,
            delay: Duration,
        ): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(DailyReminderWorker::class.java)
                .setInitialDelay(
                    delay.toMillis().coerceAtLeast(0),
                    TimeUnit.MILLISECONDS,
                ).setInputData(
                    Data
                        .Builder()
                        .putString(KEY_ID, request.id)
                        .putString(KEY_OWNER, request.ownerId)
                        .putString(KEY_KIND, request.kind.rawValue)
                        .putInt(KEY_HOUR, request.hour)
                        .putInt(KEY_MINUTE, request.minute)
                        .build(),
                ).addTag(TAG)
                .build()
    }
}
