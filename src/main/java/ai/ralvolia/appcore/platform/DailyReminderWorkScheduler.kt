package ai.ralvolia.appcore.platform

import ai.ralvolia.appcore.DailyReminderAuthorization
import ai.ralvolia.appcore.DailyReminderRequest
import ai.ralvolia.appcore.DailyReminderScheduler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

import java.time.Duration
import java.time.ZonedDateTime

/**
 * Schedules each daily reminder as unique WorkManager work named by the reminder id; the
 * [DailyReminderWorker] posts it and queues the next day's run. The permission prompt itself is
 * shown by the screen, so authorization is only read here.
 */
class DailyReminderWorkScheduler(context: Context) : DailyReminderScheduler {
    private val appContext = context.applicationContext
    private var timeZoneReceiver: BroadcastReceiver? = null

    init {
        // The app declares no WorkManager initializer, so WorkManager is set up here, at process
        // start, before a scheduled run needs it.
        if (!WorkManager.isInitialized()) WorkManager.initialize(appContext, Configuration.Builder().build())
    }

    override fun setTimeZoneChangeListener(listener: (() -> Unit)?) {
        // A new listener replaces the previous one; null only unregisters.
        timeZoneReceiver?.let { appContext.unregisterReceiver(it) }
        timeZoneReceiver = listener?.let {
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = it()
            }.also { receiver ->
                appContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_TIMEZONE_CHANGED))
            }
        }
    }

    override suspend fun authorizationStatus(): DailyReminderAuthorization =
        DailyReminderNotifications.authorization(appContext)

    override suspend fun requestAuthorization(): DailyReminderAuthorization =
        DailyReminderNotifications.authorization(appContext)

    override suspend fun schedule(request: DailyReminderRequest) {
        DailyReminderNotifications.ensureChannel(appContext)
        val now = ZonedDateTime.now()
        val next = DailyReminderTiming.nextOccurrence(now, request.hour, request.minute)
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            request.id,
            ExistingWorkPolicy.REPLACE,
            DailyReminderWorker.workRequest(request, Duration.between(now, next)),
        )
    }

    override fun remove(ids: List<String>) {
        val workManager = WorkManager.getInstance(appContext)
        ids.forEach { workManager.cancelUniqueWork(it) }
    }
}
